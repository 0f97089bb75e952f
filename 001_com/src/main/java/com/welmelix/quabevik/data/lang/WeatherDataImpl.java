/*
 * Holds a weather entry's description. It can be built empty with id 0L, from an id and text, from
 * an access object, or by copying another WeatherData. The description stays null unless one of
 * the last three constructors supplies it.
 */
package com.welmelix.quabevik.data.lang;

import java.io.IOException;

public class WeatherDataImpl extends DataObjectImpl implements WeatherData 
{
	protected String description;
	
	public WeatherDataImpl() {
	   super(0L);
	}

	public WeatherDataImpl(long id, String description) {
	   super(id);
	   this.description = description;
	}

   /**
    * An IOException from getDescription propagates out. A null source leaves the description null.
    */
   public WeatherDataImpl(WeatherAccess weatherAccess) throws IOException {
   	super(weatherAccess);
   	if (weatherAccess != null) {
	   	description = weatherAccess.getDescription();
   	}
   }
   
   public WeatherDataImpl(WeatherData weatherData) {
   	super(weatherData);
   	if (weatherData != null) {
	   	description = weatherData.getDescription();
   	}
   }
   
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
}
