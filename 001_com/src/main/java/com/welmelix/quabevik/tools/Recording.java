/*
 * Holds a recording's family, species, title and source path for the GUI. The hierarchy
 * constructor parses a "Family, Species" entry and a file name, then tidies them with cleanup; the
 * other constructor stores values as given. Equality uses src alone. Ordering compares family,
 * species, title, then src with the default-locale Collator.
 */
package com.welmelix.quabevik.tools;

import java.text.Collator;

/**
* 	Info about a recording used in GUI:
*	its title, species and family, and the path to the recording.
*/
public class Recording implements Comparable
{
	protected static Collator comparator = Collator.getInstance();

	public String title;
	public String species;
	public String family;
	public String src;		// recordings with the same src are equal
	public int repeat = -1; // repeat count parsed from the file name, -1 if none

	public Recording(String[] hierarchy, String src, String lastFamily)
	{
		this.title = getTitle(hierarchy);
		this.species = getSpecies(hierarchy);
		this.family = getFamily(hierarchy);
		this.src = src;
		repeat = getRepeat(src);

		cleanup();
	}

	public Recording(String family, String species, String title, String src)
	{
		this.family = family;
		this.species = species;
		this.title = title;
		this.src = src;
		repeat = getRepeat(src);
	}

	/**
	 * Moves each field up one level and empties title.
	 */
	protected void promote()
	{
		family = species;
		species = title;
		title = "";
	}

	/**
	 * E.g. title "Song_2" with repeat 2 becomes "Song 2" and then "Song", and "(2) Call" becomes
	 * "Call(2)". Only the first parenthesised group is moved, and only when it is numeric.
	 */
	protected void cleanup()
	{
		family = family.replace('_',' ').trim();
		species = species.replace('_',' ').trim();
		title = title.replace('_',' ');

		String t1 = title;

		// drop the trailing repeat count from the title
		if (repeat != -1)
		{
	    	int i = title.lastIndexOf(" ");
	    	if (i != -1)
	        	title = title.substring(0, i);
		}

		// move a numeric "(n)" to the end of the title
	    if (title.indexOf("(") != -1)
	    {
	        int i = title.indexOf("(");
	        int j = title.indexOf(")", i);

	        if (i != -1 && j != -1)
	        {
	        	String n = title.substring(i+1, j);
	        	try
	        	{
	        		Integer.parseInt(n);
		        	title = (title.substring(0, i) + title.substring(j+1)).trim() + "(" + n + ")";
	        	}
	        	catch(NumberFormatException e)
	        	{
	        	}
	        }
	    }

		title = title.trim();
	}

	protected static String clean(String s)
	{
		String c = s.endsWith(".wav") ? s.substring(0,s.length()-4) : s;
		return c;
	}

	protected String getTitle(String[] hierarchy)
	{
		return clean(hierarchy[1]);
	}

	/**
	 * E.g. "Thrushes, American Robin" gives species "American Robin" and family "Thrushes";
	 * without a comma the species is the whole entry and the family is empty.
	 */
	protected String getSpecies(String[] hierarchy)
	{
		String s = hierarchy[0];
		int i = s.indexOf(",");
		return i == -1 ? s : s.substring(i+1).trim();
	}

	protected String getFamily(String[] hierarchy)
	{
		String s = hierarchy[0];
		int i = s.indexOf(",");
		return i == -1 ? "" : s.substring(0,i).trim();
	}

	/**
	 * Parses between the last underscore and the last four characters, only when that underscore
	 * follows the last '/', e.g. "birds/Song_2.wav" gives 2; otherwise returns -1.
	 */
	protected int getRepeat(String s)
	{
		int i = s.lastIndexOf("_");
		int j = s.lastIndexOf("/");

		if (i > j)
		{
			try
			{
				return Integer.parseInt(s.substring(i+1,s.length()-4));
			}
			catch(NumberFormatException e)
			{
			}
		}

		return -1;
	}

	public boolean equals(Object o)
	{
		Recording r = (Recording)o;
		return src.equals(r.src);
	}

	public int compareTo(Object o)
	{
		Recording r = (Recording) o;
		int c = comparator.compare(family, r.family);
		if (c == 0)
		{
			c = comparator.compare(species, r.species);
		}
		if (c == 0)
			 c = comparator.compare(title, r.title);
		if (c == 0)
			c = comparator.compare(src, r.src);
		return c;
	}

	public String toString()
	{
		return title;
	}

	public String toXml()
	{
		StringBuffer b = new StringBuffer();
		b.append("<recording name=\"").append(title).append("\" src=\"").append(src).append("\"/>");
		return b.toString();
	}
}
