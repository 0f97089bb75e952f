/*
 * Holds one media asset's file location, descriptive and contextual metadata as public fields that
 * BWPiAssetFactory fills from XMP metadata and writes back to it. Assets sort by type, then
 * description, then file name, using a shared collator. They print as their description, or as
 * their title when there is no description.
 */
package com.welmelix.quabevik.util.bwpi;

import com.welmelix.quabevik.Resources;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

public class BWPiAsset implements Comparable
{
	// Image Asset Types
	public static final String TYPE_PICTURE = "pict";
	public static final String TYPE_EGG = "eggs";
	public static final String TYPE_MAP = "maps";
	public static final String TYPE_VIDEO = "vide";
	public static final String TYPE_DRAWING = "line";
	public static final String TYPE_PHOTO = "foto";
	public static final String TYPE_AUDIO = "soun";
	public static final String TYPE_CYCLE_DIAGRAM = "acdg";
	public static final String TYPE_HTML = "html";
	
	public static final String TYPE_NA = "#N/A";
	/**
	 * Lists the nine recognised asset type codes; TYPE_NA is not among them, and the factory drops
	 * assets that carry it.
	 */
	public static final String[] TYPES = {TYPE_PICTURE, TYPE_EGG, TYPE_MAP, TYPE_VIDEO,
			TYPE_DRAWING, TYPE_PHOTO, TYPE_AUDIO, TYPE_CYCLE_DIAGRAM, TYPE_HTML};
	/**
	 * Extensions tried, in this order, when a metadata file is matched to its asset file; a later
	 * match replaces an earlier one.
	 */
	public static final String[] EXTENSIONS = {"jpg","jpgx","png","pngx","swf","swfx","mov","movx",
		"htm","pic"};

	/**
	 * The collator is fetched once, when the class loads, and all comparisons share it.
	 */
	private static final Comparator comparator = Resources.getInstance().getCollator();

	// Basic Asset Fields
	public String file;// usually a file name
	public String path;// usually a file path
	public String ext;// usually a file extension	
	public Date createDate;
	public Date modifiedDate;
	public String createTool;	
	public String timeZone;
	public String lang;

	// Dublin Core Fields
	public String title;
	public String description;
	public String author;
	public String copyright;

	// Meta Fields
	public String taxon;
	public String type;
	public String source;
	public String notes;
	public String annotation;
	
	// Contextual Fields
	public String location;
	public String date;

	public String dataSource;

	public BWPiAsset()
	{
	}

	/**
	 * Sets the name and extension first and the canonical parent directory second. Any failure,
	 * such as a file with no parent, is swallowed, leaving file set but path unchanged.
	 */
	public void setFile(File f)
	{
		try
		{
			setFile(f.getName());
			path = f.getParentFile().getCanonicalPath();
		}
		catch(Exception e)
		{
			// Tolerate
		}
	}

	/**
	 * The extension is the text after the last dot, and only when that dot is not the first
	 * character. "133001_bt2.gif" gives "gif", while ".hidden" or a name with no dot leaves ext as
	 * it was.
	 */
	public void setFile(String fname)
	{
		file = fname;
		int i = fname.lastIndexOf(".");

		if(i > 0)
		{
			ext = fname.substring(i + 1);
		}
	}

	public String toString()
	{
		return description == null ? title : description;
	}

	public String toDebugString()
	{
		StringBuffer b = new StringBuffer();
		b.append("title=").append(title).append(", ");
		b.append("description=").append(description).append(", ");
		b.append("source=").append(source).append(", ");
		b.append("author=").append(author).append(", ");
		b.append("location=").append(location).append(", ");
		b.append("date=").append(date).append(", ");
		b.append("copyright=").append(copyright).append(", ");
		b.append("file=").append(file).append(", ");
		b.append("path=").append(path).append(", ");
		b.append("ext=").append(ext).append(", ");
		b.append("type=").append(type).append(", ");
		b.append("dataSource=").append(dataSource).append(", ");
		b.append("createDate=").append(createDate).append(", ");
		b.append("modifiedDate=").append(modifiedDate).append(", ");
		b.append("createTool=").append(createTool).append(", ");
		b.append("notes=").append(notes).append(", ");
		b.append("annotation=").append(annotation);
		return b.toString();
	}

	/**
	 * Each key is compared only when both assets have it; a missing value counts as a tie and
	 * passes on to the next key.
	 */
	public int compareTo(Object o)
	{
		BWPiAsset other = (BWPiAsset) o;
		int comp = (type != null && other.type != null) ? comparator.compare(type, other.type) : 0;
		comp = (comp == 0 && description != null && other.description != null) ? comparator
				.compare(description, other.description)
				: comp;
		comp = (comp == 0 && file != null && other.file != null) ? comparator
				.compare(file, other.file) : comp;
		return comp;
	}

	public boolean equals(Object o)
	{
		BWPiAsset other = (BWPiAsset) o;
		return (file.equals(other.file));
	}
}
