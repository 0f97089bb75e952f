/*
 * Groups a family name with its species array. getStart and getStop give the first and last
 * species names, so they need a non-empty array; toString returns the name.
 */
package com.welmelix.quabevik.tools;

public class Family
{
	public String name;
	public Species[] species;
	
	public Family(String name, Species[] species) {
		this.name = name;
		this.species = species;
	}
	
	public String getName() {
		return name;
	}
	
	public String getStart() {
		return species[0].name;
	}
	
	public String getStop() {
		return species[species.length-1].name;
	}
	
	public int getLength() {
		return species.length;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
