package com.welmelix.quabevik.util.bwpi;

import java.util.Map;

/**
 * A data source of the BWPi plug-in, from an entry of the [DataSources]
 * category of the Crex.ini, e.g.
 * <pre>1=&lt;map id="user" name="My assets" path="UserData" enabled="true"/&gt;</pre>
 * The path is relative to the BWPi install directory, or absolute.
 */
public class CrexDataSource {

  public static final String ATTR_ID = "id";
  public static final String ATTR_NAME = "name";
  public static final String ATTR_PATH = "path";
  public static final String ATTR_ENABLED = "enabled";

  protected Map attributes;

  /**
   * The map is kept as given, and every getter reads it on each call.
   */
  public CrexDataSource(Map attributes){
    this.attributes = attributes;
  }

  public String getId(){
    return (String)attributes.get(ATTR_ID);
  }

  public String getName(){
    return (String)attributes.get(ATTR_NAME);
  }

  public String getPath(){
    return (String)attributes.get(ATTR_PATH);
  }

  public boolean isEnabled(){
    // Only the text "true", in any letter case, is enabled. A missing or other value gives false.
    return Boolean.valueOf((String)attributes.get(ATTR_ENABLED)).booleanValue();
  }

  public String toString(){
    return "CrexDataSource "+attributes;
  }
}
