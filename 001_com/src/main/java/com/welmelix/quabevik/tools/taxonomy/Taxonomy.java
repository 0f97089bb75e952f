/*
 * Holds a library as a tree of families, species and recordings rooted at this node, and converts
 * it between several forms. The tree can be filled from the device's library slot, from a .dat
 * file of 2048-byte blocks, or from a tab-separated text file. The two block paths reassemble XML
 * text, parse it and build the tree from the first child, and setAttributes reads the lang and
 * version attributes. Lookups walk the whole tree breadth-first on every call, so they always see
 * the current contents. Output goes through toXml, toHtml and toPdf, each of which adds a header
 * around the tree's own append methods.
 */
package com.welmelix.quabevik.tools.taxonomy;

import com.quabevik.jni.AudioBlockInputStream;
import com.quabevik.jni.BaseQuabevik;
import com.quabevik.jni.DataBlock;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.tools.library.ArrayIterator;
import com.welmelix.quabevik.tools.library.Family;
import com.welmelix.quabevik.tools.library.HtmlHelper;
import com.welmelix.quabevik.tools.library.LetterNode;
import com.welmelix.quabevik.tools.library.LibraryNode;
import com.welmelix.quabevik.tools.library.Recording;
import com.welmelix.quabevik.tools.library.Species;
import com.welmelix.quabevik.util.BirdUtil;
import com.welmelix.quabevik.util.LibraryNotFoundException;
import com.welmelix.quabevik.util.LibraryOldStyleException;
import com.welmelix.quabevik.util.LibraryParseException;
import com.welmelix.quabevik.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Taxonomy extends LibraryNode {

	protected int version;
	protected String languageId;
	
	public Taxonomy(String name, String languageId, int version) {
		// The id and src are both derived from the name alone.
		super(BirdUtil.makeId(name,""), name, BirdUtil.makeId(name,"") );
		this.languageId = languageId;
		this.version = version;
	}
	
	public Taxonomy (BaseQuabevik bird) throws LibraryNotFoundException, LibraryOldStyleException, LibraryParseException, IOException {
		fromBird(bird);
	}
	 public Taxonomy (RandomAccessFile f) throws IOException, SAXException, ParserConfigurationException {
	 	fromRAF(f);
	 }
	 
	 public Taxonomy (File f) throws IOException, SAXException, ParserConfigurationException {
	 	// Only names ending in .txt are accepted; anything else raises IOException before the file
	 	// is opened.
	 	if( f.getName().endsWith(".txt")) {
	 		fromTxtFile(f.getAbsolutePath());
	 	}
	 	else {
	 		throw new IOException( "File type not understood" );
	 	}
	 }
	  
	public void collapseForDisplay() {
		// getByClass builds its list before the loop starts, so the iteration runs over a snapshot
		// even if collapse changes the tree.
		for( Iterator families = getFamilies(); families.hasNext(); ) {
			Family family = (Family) families.next();
			family.collapse();
		}
		for( Iterator species = getSpecies(); species.hasNext(); ) {
			Species specie = (Species) species.next();
			specie.collapse();
		}
	}

	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public String getLanguageId() {
		return languageId;
	}
	public void setLanguageId(String languageId) {
		this.languageId = languageId;
	}

	/**
	 * Ancestor test: climbs the parents from n until it reaches a node equal to this or runs out.
	 * n itself counts, and null gives false.
	 */
	public boolean contains(LibraryNode n) {
		if( n == null ) {
			return false;
		}
		else if( n.equals(this)) {
			return true;
		}
		else { 
			return contains( (LibraryNode)n.getParent());
		}
	}
	
	public LibraryNode getNode(String id) {
		// Breadth-first order means the shallowest node with the id wins; returns null when none
		// matches.
		for (Enumeration en = breadthFirstEnumeration(); en.hasMoreElements();) {
			LibraryNode n = (LibraryNode) en.nextElement();
			if (n.getId().equals(id)) {
				return n;
			}
		}
		return null;
	}
	
	/**
	 * Works like getNode but also requires the node to be an instance of c, so a family and a
	 * species that share an id are told apart.
	 */
	public LibraryNode getNode(String id, Class c) {
		for (Enumeration en = breadthFirstEnumeration(); en.hasMoreElements();) {
			LibraryNode n = (LibraryNode) en.nextElement();
			if (n.getId().equals(id) && c.isInstance(n)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Linear search through all recordings, returning the first whose src matches exactly, or
	 * null.
	 */
	public Recording getRecording(String src) {
		
		for( Iterator i = getRecordings(); i.hasNext(); ) {
			Recording r = (Recording) i.next();
			if( r.getSrc().equals(src)) {
				return r;
			}
		}
		return null;
	}

	public ArrayIterator getFamilies() {
		return getByClass(Family.class);
	}

	public ArrayIterator getLetters() {
		return getByClass(LetterNode.class);
	}

	public ArrayIterator getSpecies() {
		return getByClass(Species.class);
	}

	public ArrayIterator getRecordings() {
		return getByClass(Recording.class);
	}

	public int countRecordings() {
		return getRecordings().size();
	}

	public int countSpecies() {
		return getSpecies().size();
	}

	
	/**
	 * Nodes are collected in breadth-first order, and ArrayIterator wraps the finished list, so
	 * countRecordings and countSpecies can read its size.
	 */
	public ArrayIterator getByClass(Class klass) {
		List l = new ArrayList();
		for (Enumeration en = breadthFirstEnumeration(); en.hasMoreElements();) {
			Object o = en.nextElement();
			if (klass.isInstance(o)) {
				l.add(o);
			}
		}
		return new ArrayIterator(l);
	}

	@Override
	protected String getXmlTag() {
		return "library";
	}

	@Override
	protected void appendAttributes(StringBuffer b) {
		super.appendAttributes(b);
		appendAttribute(b, "lang", languageId );
		appendAttribute(b, "version", String.valueOf(version));
	}

	@Override
	protected void appendAttributeHtml(StringBuffer b) {
		super.appendAttributeHtml(b);
		String langLabel = Resources.getInstance().getString("Wizard.RecordAnnouncements.NodeInformation.Lang" );
		String versionLabel = Resources.getInstance().getString("Wizard.RecordAnnouncements.NodeInformation.Version" );
		String typeLabel = Resources.getInstance().getString("Wizard.RecordAnnouncements.NodeInformation.Type" );
		b.append(getAttributeHtml(langLabel,languageId));				
		b.append(getAttributeHtml(versionLabel, String.valueOf(version)));
	}

	public void fromBird( BaseQuabevik bird ) throws LibraryNotFoundException, LibraryOldStyleException, LibraryParseException, IOException {
		
		// Slot 0 holds the library; if it is absent, no blocks are read.
		if( !bird.isLibraryPresent( 0 )) { 
			throw new LibraryNotFoundException( "Library Not Found");
		}
		List l = bird.readLibraryBlocks( 0 );
		DataBlock [] blocks = new DataBlock[l.size()];
		l.toArray(blocks);
		try {
			// the bird returns a zero element array if it can't find the library
			// in this case we're inferring that the library is an old-style lib - not the new format
			if( blocks.length == 0 ) {
				Resources.log( "No blocks read ... must be old library");
				throw new LibraryOldStyleException( "Old Style Library Found");
			}
			fromBlocks(blocks);
		}
		catch( SAXException e ) { 
			Resources.logStackTrace(e);
			throw new LibraryParseException( e.getMessage() );
		}
		catch( ParserConfigurationException e ) { 
			Resources.logStackTrace(e);
			throw new LibraryParseException( e.getMessage() );
		}
		
	}
	
	public void fromDat( File datFile ) throws IOException, SAXException, ParserConfigurationException {
		RandomAccessFile f = new RandomAccessFile( datFile, "r" );
		try {
			fromRAF(f);
		}
		finally {
			// The file is closed even when parsing fails.
			f.close();
		}
	}
	
	protected void fromRAF( RandomAccessFile f ) throws IOException, SAXException, ParserConfigurationException {
		// Starts at the last full 2048-byte block and steps back toward the start of the file; for
		// a 10240-byte file it reads offsets 8192, 6144, 4096, 2048 and 0.
		long pos = f.length() - 2048;
		LinkedList l = new LinkedList();
		// walk backwards through the blocks, collecting data blocks up to the start block
		while (pos >= 0) {
			byte[] buffer = new byte[2048];
			f.seek(pos);
			f.readFully(buffer);
			DataBlock block = new DataBlock(buffer);
			// Blocks of other types are stepped over, and addFirst keeps the collected type-2
			// blocks in file order despite the backward walk.
			if( block.getType() == 2) { 
				l.addFirst(block);
				// The start block ends the walk, so data before it is ignored; without a start
				// block, the walk continues down to offset 0.
				if (((DataBlock) block).isStartBlock()) {
					break;
				}
			}
			pos -= 2048;
		}
		DataBlock [] blocks = new DataBlock [l.size()];
		l.toArray(blocks);
		fromBlocks(blocks);
	}
	
	protected void fromBlocks(DataBlock [] blocks) throws IOException, SAXException, ParserConfigurationException {
		// The blocks' contents are read as one stream and decoded as UTF-8 before parsing.
		AudioBlockInputStream in = new AudioBlockInputStream(blocks);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		// no external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource( new InputStreamReader(in, "UTF-8")));
		fromNode(doc.getFirstChild());
	}

	public void fromTxtFile( String txtFile ) throws IOException, SAXException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// one recording a line, tab separated as in a library's data.txt: file, family, species, title
		String name = new File(txtFile).getName();
		// Drops the four-character ".txt" suffix, so "birds.txt" gives the title "birds".
		name = name.substring(0, name.length() - 4);
		id = src = BirdUtil.makeId(name, "");
		setTitle(name);
		// FileReader decodes with the platform's default charset.
		BufferedReader in = new BufferedReader(new FileReader(txtFile));
		for( String line = in.readLine(); line != null; line = in.readLine() ) {
			String [] t = StringUtil.toArray(line, "\t");
			// Lines with fewer than four tab-separated fields are skipped.
			if( t.length < 4 ) {
				continue;
			}
			// An empty family falls back to the species field, and an empty species falls back to
			// the family. So "a.wav\t\tRobin\t" files under family Robin and species Robin, with
			// the title Robin.
			String familyName = t[1].equals("") ? t[2] : t[1];
			String speciesName = t[2].equals("") ? familyName : t[2];
			String familyId = BirdUtil.makeId(familyName, "");
			String speciesId = BirdUtil.makeId(familyName, speciesName);
			// Families and species are looked up by id before they are created, so repeated lines
			// for the same pair add recordings to one species.
			Family family = (Family) getNode(familyId, Family.class);
			if( family == null ) {
				family = new Family(familyId, familyName, familyId);
				add(family);
			}
			Species species = (Species) getNode(speciesId, Species.class);
			if( species == null ) {
				String title = speciesName.equals(familyName) ? speciesName : familyName + ", " + speciesName;
				species = new Species(speciesId, title, speciesId, speciesName, familyId, familyName, null);
				family.add(species);
			}
			String title = t[3].equals("") ? species.getTitle() : t[3];
			// The recording id uses the raw fourth field even when it is empty, while the title
			// falls back to the species title.
			species.add(new Recording(BirdUtil.makeId(speciesId, t[3]), title, BirdUtil.makeId(title, ""), t[0], title, null, -1));
		}
		in.close();
	}
	
	@Override
	protected void setAttributes(NamedNodeMap m) {
		super.setAttributes(m);
		languageId = getAttribute(m,"lang");
		// The version attribute must be an integer string; otherwise Integer.parseInt throws
		// NumberFormatException.
		version = Integer.parseInt(getAttribute(m, "version"));
		String type = getAttribute( m, "type");
	}

	public void store(File f) throws IOException {
		// Writes in windows-1252 to match the encoding declared by toXml.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "windows-1252"));
		out.println(toXml());
		out.flush();
		out.close();
	}
	
	@Override
	public String toXml() {
		StringBuffer b = new StringBuffer("<?xml version=\"1.0\" encoding=\"windows-1252\"?>\n");
		b.append(super.toXml());
		return b.toString();
	}
	
	public String toPdf() {
		StringBuffer b = new StringBuffer();
		// The style line and its CRLF pair come before the tree text produced by appendPdf.
		b.append( "@Z_STYLE70 =\r\n\r\n");
		appendPdf(b);
		return b.toString();
	}

	public String toHtml() {
		StringBuffer b = new StringBuffer();
		HtmlHelper.startDocument(b);
		appendHtml(b);
		HtmlHelper.endDocument(b);
		return b.toString();
	}
	
	@Override
	protected void appendDisplayString(StringBuffer b) {
		super.appendDisplayString(b);
		b.append(getAttributeDisplayString("version", String.valueOf(version)));
		b.append(getAttributeDisplayString("lang", languageId));	
	}

	@Override
	protected void appendThisHtml(StringBuffer b) {
		HtmlHelper.appendTitle( b, getTitle() );
	}

	@Override
	public String getTemplateComment() {
		return "Library Title";
	}

	public static URL getResource( String name ) { 
		// The name resolves relative to this class's package unless it starts with a slash.
		return Taxonomy.class.getResource(name);
	}

	public static InputStream getResourceAsStream( String name ) { 
		return Taxonomy.class.getResourceAsStream(name);
	}
	
	@Override
	public boolean equals(Object o) {
		// Two libraries are equal when their ids match; anything else, including null, is logged
		// and gives false.
		if( o instanceof Taxonomy ) {
			Taxonomy l = (Taxonomy)o;
			return l.getId().equals(id);
		}
		else {
			Resources.log( "Huh? " + o + " = " + (o == null ? null : o.getClass())) ;
			return false;
		}
	}

	@Override
	public int compareTo(Object o) {
		// The cast throws ClassCastException for anything but a Taxonomy; the ordering itself
		// comes from the superclass.
		Taxonomy lib = (Taxonomy)o;
		int c = super.compareTo(o);
		return c;
	}

	public static void main(String[] args) {
		try {
			// Expects a .txt path in args[0] and logs the resulting XML.
			Taxonomy l = new Taxonomy(new File(args[0]));
			Resources.log(l.toXml());
		}
		catch (Exception e) {
			Resources.logStackTrace(e);
		}
	}

}
