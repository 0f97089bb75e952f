/*
 * Finds, reads and writes media asset metadata for species folders. Each enabled data source is
 * scanned, matching XML or HTML files are parsed into DOM documents, and their XMP schemas are
 * read into BWPiAsset objects. Writing goes the other way: a template's schemas are filled from an
 * asset and the XMP is saved under the data source's taxon folder. One lazily created instance
 * holds the properties and data sources loaded at construction, and it can also re-export species
 * HTML pages while reporting progress to a BWPiExportListener.
 */
package com.welmelix.quabevik.util.bwpi;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataAccessBridge;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.ExportOptions;
import com.welmelix.quabevik.data.export.ExportManager;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.util.IOUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.jempbox.xmp.XMPMetadata;
import org.apache.jempbox.xmp.XMPSchema;
import org.apache.jempbox.xmp.XMPSchemaBasic;
import org.apache.jempbox.xmp.XMPSchemaDublinCore;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("unchecked")
public class BWPiAssetFactory
{
	private static BWPiAssetFactory instance = null;
	private CrexProperties props;
	private CrexDataSource[] dataSources;
	private Exception initializationException;

	/**
	 * Load failures are logged and kept in initializationException rather than thrown, so props
	 * and dataSources can be null on the instance that getInstance returns.
	 */
	private BWPiAssetFactory()
	{
		try
		{
			props = CrexProperties.getInstance();
			dataSources = props.getDataSources();
		}
		catch(Exception e)
		{
			Resources.logStackTrace(e);
			this.initializationException = e;
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public final static synchronized BWPiAssetFactory getInstance()
	{
		if(instance == null)
		{
			instance = new BWPiAssetFactory();
		}

		return instance;
	}

	public CrexProperties getCrexProperties()
	{
		return props;
	}

	public CrexDataSource[] getCrexDataSources()
	{
		return dataSources;
	}

	/**
	 * Relative data source paths resolve against the install directory. The species path is
	 * appended to each enabled source, and all results are merged into one array.
	 */
	public BWPiAsset[] getAssets(String speciesPath) throws IOException
	{		
		Set<BWPiAsset> s = new HashSet<BWPiAsset>();		
		
		for(int i = 0; i < dataSources.length; i++)
		{
			CrexDataSource dataSource = dataSources[i];
			
            if(dataSource.isEnabled())
            {
    			File f = new File(dataSource.getPath());
    			File dataRoot = f.isAbsolute() ? f : new File(props.getInstallDir(), dataSource.getPath());
    			File speciesDir = new File(dataRoot, speciesPath);
    			Resources.log("BWPi - Processing " + speciesDir.getPath());
    			s.addAll(_getAssets(speciesDir));
            }
		}
	
		BWPiAsset[] assets = new BWPiAsset[s.size()];
		return (BWPiAsset[]) s.toArray(assets);		
	}

	public BWPiAsset[] getAssets(File speciesDir) throws IOException
	{
		Set<BWPiAsset> s = _getAssets(speciesDir);
		BWPiAsset[] assets = new BWPiAsset[s.size()];
		return (BWPiAsset[]) s.toArray(assets);
	}
	
	protected Set<BWPiAsset> _getAssets(File speciesDir) throws IOException
	{
		String bwpConcise = speciesDir.getName() + "_TCON_";// Concise Fact Sheet
		String speciesMeta = speciesDir.getName() + ".xml";// Main XML File

		Set s = new HashSet();

		File[] contents = speciesDir.listFiles();

		if(contents != null)
		{
			for(int i = 0; i < contents.length; i++)
			{
				File f = contents[i];
				String fname = f.getName();
				// By operator precedence this reads as an XML file other than the species main
				// XML, or any .html or .htm file; for a folder named 133001, only 133001.xml is
				// excluded.
				if(!fname.equals(speciesMeta) && fname.endsWith(".xml")
						|| fname.endsWith(".html") || fname.endsWith(".htm"))
				{
					BWPiAsset a = parseAsset(f);
					// Assets with no type, including files that gave no document, and assets
					// marked #N/A are left out.
					if(a.type != null && !a.type.equals(BWPiAsset.TYPE_NA))
					{
						s.add(a);
					}
				}
			}
		}
		
		return s;
	}

	/**
	 * On I/O errors it logs and returns the partly filled asset. A file that yields no document
	 * keeps only its name, extension and path.
	 */
	public BWPiAsset parseAsset(File f)
	{
		BWPiAsset asset = new BWPiAsset();
		try
		{
			asset.setFile(f);
			Document doc = getDocument(f);

			if(doc != null)
			{
				XMPMetadata meta = new XMPMetadata(doc);
				readSchemas(meta.getSchemas(), asset);
			}
		}
		catch(IOException e)
		{
			Resources.log("Error reading " + f.getPath());
			Resources.logStackTrace(e);
		}

		return asset;
	}

	/**
	 * Copies the stream into installDir/dataSourcePath/taxon/file, creating folders as needed. It
	 * needs a known data source, a file name and a taxon; otherwise it throws IOException before
	 * anything is written.
	 */
	public void saveAsset(BWPiAsset asset, String dataSourceId, InputStream in) throws IOException
	{
		CrexDataSource ds = props.getDataSource(dataSourceId);

		if(ds != null && asset.file != null && asset.taxon != null)
		{
			File dir = new File(props.getInstallDir(), ds.getPath());

			dir = new File(dir, asset.taxon);
			dir.mkdirs();

			File assetFile = new File(dir, asset.file);
			Resources.log("Saving asset to " + assetFile.getPath());

			OutputStream out = new FileOutputStream(assetFile);
			IOUtil.copy(in, out);
			out.close();
		}
		else
		{
			throw new IOException(
					"Asset file could not be instantiated - bad data source or asset values");
		}
	}

	public void saveMetaData(BWPiAsset asset, String dataSourceId) throws Exception
	{
		// The XMP is built before the inputs are checked, so template errors surface even when the
		// data source is invalid.
		XMPMetadata meta = buildMetaData(asset);

		CrexDataSource ds = props.getDataSource(dataSourceId);

		if(ds != null && asset.file != null && asset.taxon != null)
		{
			File dir = new File(props.getInstallDir(), ds.getPath());

			dir = new File(dir, asset.taxon);
			dir.mkdirs();

			// Change file extension to a metadata one
			int i = asset.file.lastIndexOf(".");
			// The last extension is swapped for .xml, so "133001_bt2.gif" becomes
			// "133001_bt2.xml", and a name with no dot gets .xml appended.
			String metaFileName = i == -1 ? asset.file + ".xml" : asset.file.substring(0, i) + ".xml";
			File metaFile = new File(dir, metaFileName);
			Resources.log("Saving meta data to " + metaFile.getPath());

			meta.save(metaFile.getPath());
		}
		else
		{
			throw new IOException(
					"Metadata file could not be instantiated - bad data source or asset values");
		}
	}

	/**
	 * The listener may be null and is called in the order exportStarted, speciesCount, one
	 * speciesExported per species, then exportComplete. With no sighted species nothing is
	 * exported and the listener is never called.
	 */
	public void reinitSpeciesHtml(String dataSourceId, DataModel model, BWPiExportListener listener)
			throws Exception
	{		
		Species[] species = model.getSightedSpecies(2);	
		
		if(species.length > 0)
		{			
    		if(listener!=null)
    		{
    			listener.exportStarted();
    		}
    		
   			Thread.currentThread();
            Thread.sleep(300L);
    		
            // Re-export
    		ExportManager em=new ExportManager();
    		BWPiSpeciesHtmlExportImpl bse=new BWPiSpeciesHtmlExportImpl();
    		ExportOptions options=new ExportOptions()
    		{
         	    public boolean includeSongAudio()
        	    {
        	    	return false;
        	    }
         	    
        	    public boolean includeNotesAudio()
        	    {
        	    	return false;
        	    }
    		};
    		em.init(model, bse);		
    		
    		// Store in each species dir
    		if(listener!=null)
    		{
    			listener.speciesCount(species.length);
    		}
    		
    		for(int i=0;i<species.length;i++)
    		{
    			Species s=species[i];
    			File dir=getSpeciesDir(dataSourceId, s);
    			em.exportSpeciesVisits(dir, s, null);
    			if(listener!=null)
    			{
    				listener.speciesExported(s.getDescription());
    			}
    		}
    		
    		if(listener!=null)
    		{
    			listener.exportComplete();
    		}
		}
	}
	
	/**
	 * Runs the same export as reinitSpeciesHtml for one species, without listener calls or the
	 * pause.
	 */
	public void saveSpeciesHtml(String dataSourceId, DataModel model, Species s) throws Exception
	{		
        // Re-export
		ExportManager em=new ExportManager();
		BWPiSpeciesHtmlExportImpl bse=new BWPiSpeciesHtmlExportImpl();
		ExportOptions options=new ExportOptions()
		{
     	    public boolean includeSongAudio()
    	    {
    	    	return false;
    	    }
     	    
    	    public boolean includeNotesAudio()
    	    {
    	    	return false;
    	    }
		};
		em.init(model, bse);		
		
		// Store	
		File dir=getSpeciesDir(dataSourceId, s);
		em.exportSpeciesVisits(dir, s, null);
	}
	
	/**
	 * Resolves installDir/dataSourcePath/Species/<BWPi id>. dataSourceId must name a configured
	 * data source, because its path is read directly.
	 */
	public File getSpeciesDir(String dataSourceId, Species s)
	{
		CrexDataSource ds = props.getDataSource(dataSourceId);
		File dir=new File(props.getInstallDir(), ds.getPath()+"/Species/"+s.getBWPiId());
		return dir;
	}

	/**
	 * Serialises the built XMP into memory and decodes it with the platform default charset.
	 */
	public String getMetaDataAsString(BWPiAsset asset) throws Exception
	{
		XMPMetadata metadata = buildMetaData(asset);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		metadata.save(out);
		out.flush();
		return out.toString();
	}

	/**
	 * Parses the configured asset template afresh on each call, so values from one asset do not
	 * carry into the next.
	 */
	public XMPMetadata buildMetaData(BWPiAsset asset) throws IOException
	{
		Document doc = getDocument(props.getAssetTemplate());
		XMPMetadata meta = new XMPMetadata(doc);
		populateSchemas(meta.getSchemas(), asset);
		return meta;
	}

	/**
	 * XML files are parsed directly. For HTML files, the RDF between their <XML> markers is
	 * extracted first. Any other extension returns null.
	 */
	protected Document getDocument(File f) throws IOException
	{
		if(f.getName().endsWith(".xml"))
		{
			return getDocumentFromStream(new InputSource(new FileInputStream(f)));
		}
		else if(f.getName().endsWith(".htm") || f.getName().endsWith(".html"))
		{
			String rdf = getRdf(f);
			return getDocumentFromStream(new InputSource(new StringReader(rdf)));
		}
		else
		{
			return null;// might be binary pic file
		}
	}

	/**
	 * Parser setup and syntax errors return null instead of throwing, so callers treat an
	 * unparseable file like one with no metadata; only I/O errors propagate.
	 */
	protected Document getDocumentFromStream(InputSource in) throws IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Keep external entities and DTDs out of parsed asset files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);
			return doc;
		}
		catch(ParserConfigurationException e)
		{
			return null;// soft fail
		}
		catch(SAXException e)
		{
			return null;// soft fail on unparseable files
		}
	}

	public static String getRdf(File f) throws IOException
	{
		return parseRdf(f, true);
	}

	/**
	 * Keeps the non-RDF text from the first <HTML> through the end of the first </HTML> (7
	 * characters). Both markers must appear in exactly that case, or substring throws.
	 */
	public static String getHtml(File f) throws IOException
	{
		String html = parseRdf(f, false);

		// trim, in file, html is sometimes preceded by other noise in
		// the RDF file
		int i = html.indexOf("<HTML>");
		int j = html.indexOf("</HTML>");
		html = html.substring(i, j + 7);
		return html;
	}

	/**
	 * Writes the extracted HTML as UTF-8 to a new file in the application temp folder, named TMP_,
	 * a generated part, then _ and the original name. The caller owns the file.
	 */
	public static File getTempHtml(File f) throws IOException
	{
		String html = getHtml(f);
		File tmp = File.createTempFile("TMP_", "_" + f.getName(), Resources.getInstance().getTmpDir());		
		PrintWriter out=new PrintWriter(tmp, "utf-8");
	    out.println(html);
	    out.flush();
	    out.close();
	    
		return tmp;
	}

	/**
	 * Reads UTF-8 line by line, trims each kept piece and joins the pieces with no separator. With
	 * accumulateRdf true it keeps only the text inside the first <XML>...</XML> block and stops at
	 * its close; with false it keeps the text outside the block. For the line "a<XML>b</XML>c",
	 * true gives "b" and false gives "ac".
	 */
	protected static String parseRdf(File f, boolean accumulateRdf) throws IOException
	{
		StringBuffer b = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f),"UTF-8"));
		String line = in.readLine();
		boolean inXML = false;
		while(line != null)
		{
			// Parse out RDF
			if(!inXML)
			{
				int i = line.indexOf("<XML>");

				if(i == -1)
				{
					if(!accumulateRdf)// Discard Pre-XML for RDF, keep it for summaries
					{
						b.append(line.trim());
					}
				}
				else if(i >= 0)
				{
					// It's the first line in, which might be the whole thing
					inXML = true;
					// 5 skips the <XML> tag itself, as 6 skips </XML> further down.
					String rest = line.substring(i + 5);
					int j = rest.indexOf("</XML>");
					if(accumulateRdf)
					{
						b.append((j >= 0 ? rest.substring(0, j) : rest).trim());
						if(j >= 0)
						{
							break;
						}
					}
					else// discard XML, accumulate pre-XML for summaries
					{
						b.append(line.substring(0, i).trim());
						if(j >= 0)
						{
							inXML = false;
							b.append(rest.substring(j + 6).trim());
						}
					}
				}
			}
			else if(inXML)
			{
				int i = line.indexOf("</XML>");

				if(i == -1)
				{
					if(accumulateRdf)// store XML, discard HTML for RDF
					{
						b.append(line.trim());
					}
					// here for Summary, discard XML lines
				}
				else if(i >= 0)
				{
					// It's the last line in, which might be the whole thing
					inXML = false;
					if(accumulateRdf)
					{
						b.append(line.substring(0, i).trim());
					}
					else// discard XML, accumulate post-XML for summaries
					{
						b.append(line.substring(i + 6).trim());
					}
					
					// Only Read XML for RDF
					if(accumulateRdf)
					{
						break;
					}
				}
			}

			line = in.readLine();
		}
		in.close();
		return b.toString();
	}

	/**
	 * Dublin Core and Basic schemas go to their own readers, and every other schema is read as the
	 * asset schema, so when there are several such schemas the last one's values win.
	 */
	protected void readSchemas(List schemas, BWPiAsset asset) throws IOException
	{
		for(int i = 0; i < schemas.size(); i++)
		{
			XMPSchema schema = (XMPSchema) schemas.get(i);
			if(schema instanceof XMPSchemaDublinCore)
			{
				XMPSchemaDublinCore dc = (XMPSchemaDublinCore) schema;
				readDCSchema(dc, asset);
			}
			else if(schema instanceof XMPSchemaBasic)
			{
				XMPSchemaBasic basic = (XMPSchemaBasic) schema;
				readBasicSchema(basic, asset);
			}
			else
			{
				readBWPiSchema(schema, asset);
			}
		}
	}

	protected void populateSchemas(List schemas, BWPiAsset asset) throws IOException
	{
		for(int i = 0; i < schemas.size(); i++)
		{
			XMPSchema schema = (XMPSchema) schemas.get(i);
			if(schema instanceof XMPSchemaDublinCore)
			{
				XMPSchemaDublinCore dc = (XMPSchemaDublinCore) schema;
				populateDCSchema(dc, asset);
			}
			else if(schema instanceof XMPSchemaBasic)
			{
				XMPSchemaBasic basic = (XMPSchemaBasic) schema;
				populateBasicSchema(basic, asset);
			}
			else
			{
				populateBWPiSchema(schema, asset);
			}
		}
	}

	/**
	 * Converts the XMP calendars to Dates, keeping null when a date is absent.
	 */
	protected void readBasicSchema(XMPSchemaBasic s, BWPiAsset asset) throws IOException
	{
		asset.createDate = (s.getCreateDate() == null) ? null : s.getCreateDate().getTime();
		asset.modifiedDate = (s.getModifyDate() == null) ? null : s.getModifyDate().getTime();
		asset.createTool = s.getTextProperty("xap:CreatorTool");
	}

	/**
	 * Only non-null fields are written, so the template's values stay for the missing ones, while
	 * the about attribute and property are always set to the file name.
	 */
	protected void populateBasicSchema(XMPSchemaBasic s, BWPiAsset asset) throws IOException
	{
		if(asset.createDate != null)
		{
			s.setCreateDate(getCalendar(asset.createDate, asset.lang, asset.timeZone));
		}
		if(asset.modifiedDate != null)
		{
			s.setModifyDate(getCalendar(asset.modifiedDate, asset.lang, asset.timeZone));
		}
		if(asset.createTool != null)
		{
			s.setTextProperty("xap:CreatorTool", asset.createTool);
		}
		
		s.setAbout(asset.file);
		s.setTextProperty("about", asset.file);		
	}

	protected void readDCSchema(XMPSchemaDublinCore xmp, BWPiAsset asset) throws IOException
	{
		asset.author = xmp.getTextProperty("dc:creator");
		asset.title = xmp.getTitle("en");
		String rights = xmp.getTextProperty("dc:rights");
		asset.copyright = rights == null ? null : rights.trim();

		// Drop the leading word of the rights text
		int i = asset.copyright == null ? -1 : asset.copyright.indexOf(" ");
		if(i > 0)
		{
			asset.copyright = asset.copyright.substring(i + 1);
		}

		// Upper case first letter for consistency of UI display
		asset.description = upper(xmp.getDescription());
	}

	protected void populateDCSchema(XMPSchemaDublinCore xmp, BWPiAsset asset) throws IOException
	{
		if(asset.author != null)
		{
			xmp.setTextProperty("dc:creator", asset.author);
		}
		if(asset.title != null)
		{
			// The default title is always set, and a language-specific title is added only when
			// lang is known.
			xmp.setTitle(asset.title);
			if(asset.lang != null)
			{
				xmp.setTitle(asset.lang, asset.title);
			}
		}
		if(asset.copyright != null)
		{
			xmp.setTextProperty("dc:rights", asset.copyright);
		}
		if(asset.description != null)
		{
			xmp.setDescription(asset.description);
		}
		
		xmp.setAbout(asset.file);
		xmp.setTextProperty("about", asset.file);
	}

	/**
	 * Strings of one character or fewer come back unchanged, so "a" stays lowercase while "another
	 * pair" becomes "Another pair".
	 */
	protected String upper(String s)
	{
		if(s != null && s.length() > 1)
		{
			// upper case the first letter
			return s.substring(0, 1).toUpperCase() + s.substring(1);
		}

		return s;
	}

	/**
	 * lang must be non-null to build the Locale; an unknown time zone ID falls back to GMT, as
	 * TimeZone.getTimeZone does.
	 */
	protected Calendar getCalendar(Date d, String lang, String timeZone)
	{
		Locale loc = new Locale(lang);
		TimeZone tz = TimeZone.getTimeZone(timeZone);
		Calendar cal = Calendar.getInstance(tz, loc);
		cal.setTime(d);
		return cal;
	}

	/**
	 * An about value that is set and is not an XML name is taken as the asset file name; otherwise
	 * fixFile looks for the asset beside the metadata file.
	 */
	protected void readBWPiSchema(XMPSchema s, BWPiAsset asset) throws IOException
	{
		// Check for a filename to be specified
		String about = getAttribute(s.getElement(), "about");

		if(about != null && !about.equals("") && !about.endsWith(".xml"))
		{
			asset.setFile(about);
		}
		else
		{
			fixFile(asset, about);
		}

		// Additional Contextual Fields
		asset.location = s.getTextProperty("asset:location");
		asset.date = s.getTextProperty("asset:date");
		asset.type = s.getTextProperty("asset:type");
		asset.source = s.getTextProperty("asset:source");
		asset.notes = s.getTextProperty("asset:notes");
		// Annotations are read only in their English form.
		asset.annotation = s.getLanguageProperty("asset:annotations", "en");
	}
	
	protected void populateBWPiSchema(XMPSchema s, BWPiAsset asset) throws IOException
	{
		s.setAbout(asset.file);
		s.setTextProperty("about", asset.file);

		// taxon and each contextual field are written only when set, leaving the template's value
		// otherwise.
		if(asset.taxon != null)
		{
			s.setTextProperty("asset:taxon", asset.taxon);
		}
		
		// Additional Contextual Fields
		if(asset.location != null)
		{
			s.setTextProperty("asset:location", asset.location);
		}
		if(asset.date != null)
		{
			s.setTextProperty("asset:date", asset.date);
		}
		if(asset.type != null)
		{
			s.setTextProperty("asset:type", asset.type);
		}
		if(asset.source != null)
		{
			s.setTextProperty("asset:source", asset.source);
		}
		if(asset.notes != null)
		{
			s.setTextProperty("asset:notes", asset.notes);
		}
	}

	/**
	 * For about "x.xml" it tries x.jpg, x.jpgx, x.png and so on in asset.path. The loop does not
	 * stop at a match, so if both x.jpg and x.png exist the asset ends up as x.png. asset.path
	 * must be set, and a null or non-XML about changes nothing.
	 */
	protected void fixFile(BWPiAsset asset, String about)
	{
		// Likely the file name of the metadata XML file
		// Match asset name with the actual asset file

		if(about != null && about.endsWith(".xml"))
		{
			String name = about.substring(0, about.indexOf(".xml"));
			File dir = new File(asset.path);

			for(int i = 0; i < BWPiAsset.EXTENSIONS.length; i++)
			{
				File f = new File(dir, name + "." + BWPiAsset.EXTENSIONS[i]);
				if(f.exists() && f.isFile())
				{
					asset.setFile(f.getName());
				}
			}
		}
	}

	/**
	 * Compares the full node name, prefix included, so rdf:about does not match "about". Returns
	 * null when the node has no attributes or no attribute matches.
	 */
	public static String getAttribute(Node n, String name)
	{
		NamedNodeMap atts = n.getAttributes();
		if(atts != null)
		{
			for(int i = 0; i < atts.getLength(); i++)
			{
				Node att = atts.item(i);
				if(att.getNodeName().equals(name))
					return att.getNodeValue();
			}
		}

		return null;
	}

	/**
	 * Command-line entry: -a prints one parsed asset, -d prints a folder's assets, -s prints type
	 * statistics for a folder of species folders, -b saves sample metadata to data source x000,
	 * and -h re-exports species HTML to the user source. Errors, including missing arguments, are
	 * printed rather than thrown.
	 */
	public static final void main(String[] args)
	{
		try
		{
			if(args[0].equals("-a"))
			{
				System.out.println(BWPiAssetFactory.getInstance().parseAsset(new File(args[1])));
			}
			else if(args[0].equals("-d"))
			{
				BWPiAsset[] assets = BWPiAssetFactory.getInstance().getAssets(new File(args[1]));

				for(int i = 0; i < assets.length; i++)
				{
					System.out.println(assets[i]);
				}
			}
			else if(args[0].equals("-s"))
			{
				compileStats(new File(args[1]));
			}
			else if(args[0].equals("-b"))
			{
				// Save with default persistence location
				BWPiAsset asset = fakeAsset();
				BWPiAssetFactory.getInstance().saveMetaData(asset, "x000");
			}
			else if(args[0].equals("-h"))
			{
				// Regenerate our html files for each bird
				DataAccessBridge dab=new DataAccessBridge(null, false);
				BWPiAssetFactory.getInstance().reinitSpeciesHtml("user", dab, null);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sample asset with every field set, used by the -b option.
	 */
	protected static BWPiAsset fakeAsset()
	{
		BWPiAsset a = new BWPiAsset();
		a.title = "Bearded Tit";
		a.taxon = "Species/133001";
		a.description = "Another Pair";
		a.source = "RBRD";
		a.author = "Pat Sample";
		a.location = "Exampleville, NY";
		a.date = "Juy-08";
		a.copyright = "2006 Example Studio";
		a.file = "133001_bt2.gif";
		a.path = "/dev/bird";
		a.ext = ".gif";
		a.type = "foto";
		a.dataSource = "QuabeVik Digital Recorder";
		a.createDate = new Date();
		a.modifiedDate = new Date();
		a.createTool = "QuabeVik";
		a.notes = "Weather, Observers and other Visit Notes";
		a.lang = "en";
		a.timeZone = "America/New_York";
		return a;
	}

	/**
	 * For each asset type across all subfolders, gathers the set of file extensions seen, then
	 * prints one type=[extensions] line per type. dir must be an existing directory.
	 */
	protected static void compileStats(File dir) throws IOException
	{
		Map types = new HashMap();
		File[] species = dir.listFiles();
		for(int i = 0; i < species.length; i++)
		{
			File s = species[i];
			if(s.isDirectory())
			{
				BWPiAsset[] assets = BWPiAssetFactory.getInstance().getAssets(s);
				for(int j = 0; j < assets.length; j++)
				{
					Set set = (Set) types.get(assets[j].type);
					if(set == null)
					{
						set = new HashSet();
						types.put(assets[j].type, set);
					}
					set.add(assets[j].ext);
				}
			}
		}

		for(Iterator i = types.keySet().iterator(); i.hasNext();)
		{
			String type = (String) i.next();
			System.out.println(type + "=" + types.get(type));
		}
	}
}
