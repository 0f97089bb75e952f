/*
 * Shows the audio recordings of the recordings directory in an editable four-column table and
 * merges them with rows saved earlier in data.txt in the library directory. loadData builds the
 * rows: saved lines are read into a TreeMap sorted by collator, recordings not yet in that map are
 * added after them, and EMPTY_ROWS blank rows come last. The model is wrapped in an
 * AnnotateTableSorter so those blank rows stay at the bottom. On postProcess, each row with a
 * source and a key becomes an Annotation, duplicate keys get numbered titles, and the rows are
 * written back before the library files are generated. initTableModel must run before reinitTable,
 * because reinitTable binds the table to the tableSorter it creates.
 */
package com.welmelix.quabevik.tools.library;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.Colors;
import com.welmelix.quabevik.util.StringUtil;
import com.welmelix.quabevik.util.TableSorter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class AnnotatePanel extends AbstractWizardPanel implements ActionListener
{
	/**
	 * Blank rows added for new entries; AnnotateTableSorter gets the same count so these rows are
	 * left out of sorting.
	 */
	protected static final int EMPTY_ROWS = 10;

	/**
	 * data.txt in the library directory, or null while no library directory is set; the
	 * constructor, preProcess and reinit resolve it again.
	 */
	protected File dataFile;

	/**
	 * The table shows tableSorter, which wraps tableModel; Annotation reads tableModel by model
	 * row, so the saved order follows the model and not the sorted view.
	 */
	protected JTable table;
	protected TableModel tableModel;
	protected TableSorter tableSorter;

	public AnnotatePanel(Properties props, LibraryListener libListener, boolean launchedFromGUI)
	{
		super(props, libListener, launchedFromGUI);
		// Resolved before init, because init loads the table through loadData, which reads this
		// file.
		dataFile = getDataFile();
		init();
	}

	@Override
	public void postProcess() throws Exception
	{
		Resources.log("AnnotatePanel post processing data");
		// saveData runs first so the text import in generateXml reads the current rows; the HTML
		// and PDF steps then read <LibraryId>_species.xml from the library directory, and an
		// exception stops the steps after it.
		saveData();
		generateXml();
		generateHtml();
		generatePdfTemplate();
	}

	@Override
	public void preProcess() throws Exception
	{
		Resources.log("AnnotatePanel pre process");
		// Resolved again because the library directory can change between wizard pages; a null
		// result means no library directory and aborts with the NeedName message.
		dataFile = getDataFile();
		if (dataFile == null)
			throw new Exception(Resources.getInstance().getString("Wizard.GeneralSettings.NeedName"));
		
		// refresh table model
		initTableModel();
		reinitTable();
	}

	@Override
	public boolean isEnabled()
	{
		// The panel only becomes usable once a library directory is known.
		return getLibraryDir() != null;
	}

	public void saveData() throws IOException
	{
		// write the annotated rows to the data file
		if (dataFile != null)
    {
			Annotation[] annotations = getAnnotations();
			fixTitles(annotations);
			// The file is overwritten with one line per kept row; fixTitles has already renamed
			// duplicate titles in place.
			PrintWriter out = new PrintWriter(new FileWriter(dataFile));
			for (int i = 0; i < annotations.length; i++)
				annotations[i].print(out);
			out.flush();
			out.close();		
		}
	}
	
	/**
	 * Blank rows drop out here: a row whose fields are all empty has source "" and key "" (family
	 * equals species, so species + title is ""), and isInitialized rejects it.
	 */
	protected Annotation[] getAnnotations()
  {
		List l = new ArrayList();
	  int rows = tableModel.getRowCount();
	  for (int i = 0; i < rows; i++)
    {
	    Annotation a = new Annotation(i);
	    if (a.isInitialized())
      {
	    	l.add(a);
	    }
	  }
	  Annotation[] annotations = new Annotation[l.size()];
	  l.toArray(annotations);
	  return annotations;
	}
	
	/**
	 * If there are duplicate species, fix the titles (ie add a number)
	 */
	protected void fixTitles(Annotation[] annotations)
  {
	  // Maps each key to the first annotation that has it; later ones with that key are chained
	  // behind it in row order, and only chains with at least two members are renamed.
	  Map m = new HashMap();
	  for (int i = 0; i < annotations.length; i++)
    {
	    Annotation a = annotations[i];
	    Annotation dupe = (Annotation) m.get(a.getKey());
	    if (dupe == null)
	    {
	    	m.put(a.getKey(), a);
	    }
	    else
	    {
	    	dupe.add(a);
	    }
	  }

	  // now fix them
	  for (Iterator i = m.values().iterator(); i.hasNext();)
    {
	    Annotation a = (Annotation) i.next();
	    if (a.hasDupes())
      {
	    	a.fixTitle();
	    }
	  }
	}
	
	public void generateXml() throws Exception
	{
		// Passes the data file, the library directory, the LibraryName property, the type and the
		// version to the text import.
		String path = dataFile.getAbsolutePath();
		String dest = getLibraryDir().getAbsolutePath();
		String libName = props.getProperty("LibraryName");
		
		String type = getType();
		int version = getVersion();
		
		LibraryImport.importFromText(path, dest, libName, type, version);
	}
	
	protected String getType()
  {
		// A configured LibraryType wins; otherwise the type is "Custom" when launched from the GUI
		// and "QuabeVik" when not.
		String type = Resources.getInstance().getUIProperty("LibraryType");
    if (type == null)
    {
    	type = launchedFromGUI ? "Custom" : "QuabeVik";
    }
    return type;
  }

	protected int getVersion()
  {
		String version = Resources.getInstance().getUIProperty("LibraryVersion");
    // For example, an existing <id>_library.xml with version 3 gives 4, and a file that fails to
    // load gives 1.
    if (version == null)
    {
    	// no configured version: use one more than the existing library's version
    	String id = getLibraryId();
    	File libFile = (id != null) ? new File(getLibraryDir(), id + "_library.xml") : null;
    	if (libFile != null && libFile.exists())
      {
    		try
        {
          Library library = new Library(libFile);
          return library.getVersion() + 1;
        }
        catch (Exception e)
        {
          Resources.logStackTrace(e);
          return 1;
        }
    	}
    }
    
    // A configured value that is not numeric gives 1; with no property and no existing library
    // file, version is still null, Integer.parseInt throws NumberFormatException, and the result
    // is also 1.
    try
    {
    	return Integer.parseInt(version);
    }
    catch (NumberFormatException e)
    {
    	return 1;    	
    }
  }
	
	public void generateHtml() throws Exception
  {
		String id = props.getProperty("LibraryId");
		// Reads <LibraryId>_species.xml in the library directory and writes index.html next to it.
		String speciesFile = getLibraryDir().getAbsolutePath() + File.separator + id + "_species.xml";
 	  String outFile = getLibraryDir().getAbsolutePath() + File.separator + "index.html";
 	  LibraryImport.generateHtml(speciesFile, outFile);
	}
	
	public void generatePdfTemplate() throws Exception
  {
		String id = props.getProperty("LibraryId");
		// Same input as generateHtml, written to template.pdf.txt in the library directory.
		String speciesFile = getLibraryDir().getAbsolutePath() + File.separator + id + "_species.xml";
 	  String outFile = getLibraryDir().getAbsolutePath() + File.separator + "template.pdf.txt";
 	  LibraryImport.generatePdfTemplate(speciesFile, outFile);
	}
	
	public void reinit(Properties p)
  {
		super.reinit(p);
		// The table is rebuilt from disk, so edits not yet saved in the old model are replaced.
		dataFile = getDataFile();
		initTableModel();
		reinitTable();
  }
	
	protected File getDataFile()
	{
		File libDir = getLibraryDir();
		return (libDir == null) ? null : new File(libDir, "data.txt");
	}
	
	protected void init()
	{
		setLayout(new BorderLayout());
		add(initContentPanel(), BorderLayout.CENTER);
	}

	protected JPanel initContentPanel()
	{
		JPanel p = new JPanel();
		p.setBackground(LibraryWizard.WHITE);
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		
		p.setLayout(layout);
		p.setBorder(new EmptyBorder(20,10,10,10));

		// build the form elements 
		add(p, getTablePanel(), 0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, layout, constraints);
		
		return p;
	}

	protected JComponent getTablePanel()
	{
		// init table and table model
		table = new JTable();
		initTableModel();
		reinitTable();

		// init container
		JScrollPane sp = new JScrollPane(table);
		return sp;
	}
		
	protected void reinitTable()
	{	
		// Setting a new model makes JTable create new columns by default, so the column 0 renderer
		// has to be set again after every rebuild.
		table.setModel(tableSorter);
		tableSorter.setTableHeader(table.getTableHeader());
		table.getTableHeader().setToolTipText(Resources.getInstance().getString("Wizard.AnnotateRecordings.ColumnTooltipText"));
		TableColumn c = table.getColumnModel().getColumn(0);
		c.setCellRenderer(new RecordingSourceRenderer());
	}
	
	protected void initTableModel()
	{
		Object[][] data = loadData();
		// Column names come from a comma-separated resource string; each row from buildData has
		// four cells.
		String[] columns = StringUtil.toArray(Resources.getInstance().getString("Wizard.AnnotateRecordings.ColumnNames"), ",");
		tableModel = new DefaultTableModel(data, columns);
		tableSorter = new AnnotateTableSorter(tableModel, EMPTY_ROWS);
	}
	
	protected Object[][] loadData()
	{
		// load saved data from data file
		Map savedData = (dataFile != null && dataFile.exists()) ? loadSavedData() : new HashMap();
		
		// get list of current recordings
		File[] recordings = listRecordings();
		
		// determine which of the current recordings have not been annotated yet
		List additions = new ArrayList();
		// File.listFiles returns null when the directory is missing or cannot be read.
		if (recordings != null)
		{
			for (int i = 0; i < recordings.length; i++)
			{
				File recording = recordings[i];
				// The key check goes through DataComparator, so a plain file name matches a saved
				// RecordingSource key; for example, saved "b.wav" with a.wav and b.wav on disk
				// leaves additions = [a.wav].
				if (!savedData.containsKey(recording.getName()))
					additions.add(recording.getName());
			}
		}
		
		return buildData(savedData, additions);
	}
	
	protected Object[][] buildData(Map savedData, List additions)
	{
		// Rows are the saved rows in collator order, then new recordings in listing order, then
		// the blanks; 3 saved and 2 new give 3 + 2 + 10 = 15 rows.
		Object[][] data = new Object[savedData.size() + additions.size() + EMPTY_ROWS][4];
		int j = 0;

		// add saved data
		for (Iterator it = savedData.values().iterator(); it.hasNext(); )
		{
			Object[] toks = (Object[]) it.next();
			// Saved lines with fewer than four fields are padded with "", and fields after the
			// fourth are dropped.
			data[j][0] =  toks.length > 0 ? toks[0] : "";
			data[j][1] =  toks.length > 1 ? toks[1] : "";
			data[j][2] =  toks.length > 2 ? toks[2] : "";
			data[j][3] =  toks.length > 3 ? toks[3] : "";
			j++;
		}

		// add newly discovered recordings that haven't been annotated yet
		for (int i = 0; i < additions.size(); i++)
		{
			String recording = (String) additions.get(i);
			data[j][0] = recording;
			data[j][1] = "";
			data[j][2] = "";
			data[j][3] = "";
			j++;
		}
		
		// add extra blank lines
		for (int i = 0; i < EMPTY_ROWS; i++)
		{
			data[j][0] = "";
			data[j][1] = "";
			data[j][2] = "";
			data[j][3] = "";
			j++;
		}

		return data;
	}
	
	protected File[] listRecordings()
	{
		File dir = getRecordingsDir();
		// No RecordingsDirectory property yields an empty list rather than null.
		return dir == null ? new File[0] : dir.listFiles(new AudioFileFilter());
	}
	
	protected File getRecordingsDir()
	{
		String sdir = props.getProperty("RecordingsDirectory");
		return sdir == null ? null : new File(sdir);
	}
	
	protected Map loadSavedData()
  {
	  String[] lines = readLines(dataFile);
	  // Sorted by source text with the application collator; two lines with the same source keep
	  // one key, holding the later line's fields.
	  Map m = new TreeMap(new DataComparator());
	  for (int i = 0; i < lines.length; i++)
    {
	    Object[] toks = makeData(StringUtil.toArray(lines[i], "\t"));
	    m.put(toks[0], toks);
	  }
	  return m;
	}
	
	protected Object[] makeData(String[] strings)
  {
	  Object[] data = new Object[strings.length];
	  // Column 0 becomes a RecordingSource, whose file existence is checked once here; the other
	  // fields stay strings.
	  data[0] = new RecordingSource(strings[0]);
	  for (int i = 1; i < strings.length; i++)
    {
    	data[i] = strings[i];
    }
	  return data;
	}
	
	/**
	 * Returns the lines that are not blank and do not start with "#", using the platform default
	 * charset; on an I/O error the error is logged and the lines read so far are returned, which
	 * may be none.
	 */
	public static String[] readLines(File dataFile)
  {
	  List l = new ArrayList();
	  BufferedReader reader = null;

		try
    {
	    InputStream in = new FileInputStream(dataFile);
	    reader = new BufferedReader(new InputStreamReader(in));
	    String line = reader.readLine();
	    while (line != null)
	    {
	    	// if line is not a comment or blank, add it to the list
	    	if (!(line.startsWith("#") || line.trim().equals("")))
	    	{
	    		l.add(line);
	    	}
	    	line = reader.readLine();
	    }
    }
    catch (IOException e)
    {
	    Resources.logStackTrace(e);
    }
    finally
    {
    	try
    	{ 
    		if (reader != null) reader.close(); 
    	}
      catch (Exception e1)
      { 
      	// ignore
      }
    }

    String[] lines = new String[l.size()];
	  l.toArray(lines);
	  return lines;
	}
	
	private class AudioFileFilter implements FileFilter
	{
		public boolean accept(File f)
		{
			String fname = f.getName();
			int i = fname.lastIndexOf(".");
			// The extension after the last dot is compared case-insensitively, so "call.MP3" is
			// accepted and a name with no dot is not.
			if (i >= 0)
			{
				String ext = fname.substring(i + 1).toLowerCase();
				return ext.equals("wav") || ext.equals("mp3");								 
			}
			return false;
		}
	}
	
	private class RecordingSourceRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Saved sources whose file is missing from the recordings directory show in red; new
			// recordings and blank rows hold plain strings and show in black.
			if (value instanceof RecordingSource)
			{
				RecordingSource src = (RecordingSource) value;
				if (src.exists)
        {
					c.setForeground(Colors.BLACK);
        }
				else
        {
					c.setForeground(Colors.RED);
        }
			}
			else
      {
				c.setForeground(Colors.BLACK);
      }
			return c;
		}
	}
	
	private class RecordingSource
	{
		public String src;
		public boolean exists;
		
		public RecordingSource(String src)
		{
			this.src = src;
			exists = new File(getRecordingsDir(), src).exists();
		}
		
		public String toString()
		{
			return src;
		}
	}
	
	/**
	 * A trimmed copy of one model row; next links later annotations with the same key.
	 */
	private class Annotation
	{
		public int row;
		public String src;
		public String family;
		public String species;
		public String title;
		public Annotation next;
		
		public Annotation(int row)
    {
			next = null;
	    this.row = row;
	    Object o = tableModel.getValueAt(row, 0);
	    String src = (o instanceof RecordingSource) ? ((RecordingSource) o).src : (String) o;
	    this.src = src.trim();
	    family = ((String) tableModel.getValueAt(row, 1)).trim();
	    species = ((String) tableModel.getValueAt(row, 2)).trim();
	    title = ((String) tableModel.getValueAt(row, 3)).trim();
    }
		
		public String getKey()
    {
	    // Family is left out when it equals species; for example, family "Owls", species "Owls"
	    // and title "A" give "OwlsA", and family "Owls", species "Barn" and title "" give
	    // "OwlsBarn".
	    return family.equals(species) ? species + title : family + species + title;
    }
		
		public boolean isInitialized()
		{
			return !src.equals("") && !getKey().equals("");
		}
		
		public boolean hasDupes()
		{
			return next != null;
		}
		
		public Annotation getLast()
		{
			Annotation a = this;
			while (a.next != null)
				a = a.next;
			return a;
		}
		
		public void add(Annotation a)
		{
			// Appends at the end of the chain, so the chain keeps row order.
			getLast().next = a;
		}
		
		public void print(PrintWriter out) throws IOException
		{
			// Tab-separated, in the field order that loadSavedData reads back.
			out.print(src);
			out.print("\t");
			out.print(family);
			out.print("\t");
			out.print(species);
			out.print("\t");
			out.println(title);
		}

		public void fixTitle()
    {
			int num = 1;
			// Every member of the chain gets the head's base title with a running number; title
			// "Call" with two duplicates becomes "Call-1", "Call-2", "Call-3", and an empty title
			// uses the Untitled resource text.
			String newTitle = title.equals("") ? 
					Resources.getInstance().getString("Wizard.AnnotateRecordings.Untitled") : 
					title;
			fixTitle(newTitle, num);
    }
		
		public void fixTitle(String newTitle, int num)
		{
			title = newTitle + "-" + num;
			if (next != null)
				next.fixTitle(newTitle, ++num);
		}
	}
	
	/**
	 * Takes RecordingSource or String on either side, so the saved-data TreeMap can be looked up
	 * with plain file names.
	 */
	private class DataComparator implements Comparator
  {
		private Collator collator = Resources.getInstance().getCollator();
		
	  public int compare(Object o1, Object o2)
	  {
      String s1 = (o1 instanceof RecordingSource) ? ((RecordingSource) o1).src : (String) o1; 
      String s2 = (o2 instanceof RecordingSource) ? ((RecordingSource) o2).src : (String) o2;
      return collator.compare(s1, s2);
	  }
  }
}
