package com.welmelix.quabevik.data;

import java.util.Map;

/**
 * Interface for objects providing extra information about species.
 */
public interface SpeciesHelper
{
	/**
	 * Get a map of species name to species description. This is just a list
	 * of those species that are registered in this helper.
	 * @return map containing species names and descriptions.
	 */
	public Map<String, String> getSpeciesMap();
	
	/**
	 * Get description for given species name.
	 * @param name species name
	 * @return species description
	 */
	public String getDescription(String name);
	
	/**
	 * Get description for given species name.
	 * @param name species name
	 * @param def default description if no description available.
	 * @return species description
	 */
	public String getDescription(String name, String def);
}
