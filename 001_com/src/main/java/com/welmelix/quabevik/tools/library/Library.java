/*
 * Builds and serializes the root of a library node tree, loaded from an XML file, from a .dat file
 * of 2048-byte data blocks, or from a device through BaseQuabevik. Block sources are gathered in
 * file order and joined by AudioBlockInputStream into one stream that is parsed as UTF-8 XML; the
 * XML file path is parsed directly. Either way the document's first child is handed to the
 * inherited fromNode, and setAttributes reads this level's lang, version and type. Lookups and
 * counts all walk the tree breadth-first from this node. Output goes to XML in windows-1252, to a
 * styled text form through toPdf, or to HTML.
 */
package com.welmelix.quabevik.tools.library;

import com.quabevik.jni.AudioBlockInputStream;
import com.quabevik.jni.BaseQuabevik;
import com.quabevik.jni.DataBlock;
import com.quabevik.jni.Msg8070i;
import com.quabevik.jni.Quabevik;
import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.util.BirdUtil;
import com.welmelix.quabevik.util.LibraryNotFoundException;
import com.welmelix.quabevik.util.LibraryOldStyleException;
import com.welmelix.quabevik.util.LibraryParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class Library extends LibraryNode {
  public static final String QUABEVIK = "QuabeVik";
  public static final String CUSTOM = "Custom";
  
  protected int version;
  protected String languageId;
  protected String type = QUABEVIK;
  /**
   * Set only by the device constructor; every other constructor leaves it at 0.
   */
  protected int libnum;

  /**
   * The extension check is case-sensitive, so a file named "LIB.XML" is rejected with an
   * IOException rather than parsed.
   */
  public Library(File f) throws
      IOException, SAXException, ParserConfigurationException {
    if(f.getName().endsWith(".xml"))
      fromXmlFile(f.getAbsolutePath());
    else if(f.getName().endsWith(".dat"))
      fromDat(f);
    else
      throw new IOException("File type not understood");
  }

  public Library(BaseQuabevik bird, int libnum) throws
      LibraryNotFoundException, LibraryOldStyleException, LibraryParseException, IOException {
    this.libnum = libnum;
    // The number is stored before loading, so the library keeps the slot it was read from.
    fromBird(bird, libnum);
  }

  public Library(String xmlFile) throws
      IOException, SAXException, ParserConfigurationException {
    // A null path makes fromXmlFile parse the bundled lib.xml resource instead of a file.
    this.fromXmlFile(xmlFile);
  }

  public Library(String name, String languageId, int version) {
    // The first and third base arguments are both built from makeId(name, ""). The library starts
    // with no children.
    super(BirdUtil.makeId(name, ""), name, BirdUtil.makeId(name, ""));
    this.languageId = languageId;
    this.version = version;
  }

  public Library(RandomAccessFile f) throws
      IOException, SAXException, ParserConfigurationException {
    fromRAF(f);
  }
  
  /**
   * Each getter builds its full list before any collapse runs, so a collapse that alters the tree
   * does not change which nodes are visited. All families are collapsed before any species.
   */
  public void collapseForDisplay() {
    Iterator families = this.getFamilies();
    while (families.hasNext())  {
      Family f = (Family) families.next();
      f.collapse();
    }
    
    Iterator species = this.getSpecies();
    while (species.hasNext()) {
      Species s = (Species) species.next();
      s.collapse();
    }
  }

  /**
   * The nodes become direct children of this library, and calling this twice adds them twice.
   * prepareForBuild instead puts them beside the library under a new root.
   */
  public void addSpecialNodes() {
      add(new SpecialNode("first_recording", "First Recording"));
      add(new SpecialNode("last_recording", "Last Recording"));
  }

  public LibraryNode prepareForBuild() {
    // The new root holds three children in order: this library, then the first-recording and
    // last-recording markers.
    LibraryNode n = new Announcement("root", "root", null);
    n.add(this);
    n.add(new SpecialNode("first_recording", "First Recording"));
    n.add(new SpecialNode("last_recording", "Last Recording"));
    return n;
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

  public int getLibnum() {
    return libnum;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Walks up the parent chain from n. The result is true when this library is n or any ancestor of
   * n, and false once a null parent ends the walk.
   */
  public boolean contains (LibraryNode n) {
      if(n == null)
          return false;
      if(n.equals(this))
          return true;
      return contains((LibraryNode) n.getParent());
  }

  /**
   * The enumeration starts at this library itself, so the first match is the shallowest one. The
   * result is null when no node has the id.
   */
  public LibraryNode getNode(String id) {
    Enumeration en = breadthFirstEnumeration();
    while (en.hasMoreElements()) {
      LibraryNode n = (LibraryNode) en.nextElement();
      if (n.getId().equals(id)) {
        return n;
      }
    }
    return null;
  }

  /**
   * Also requires the node to be an instance of c, so nodes of different classes that share an id
   * can be told apart.
   */
  public LibraryNode getNode(String id, Class c) {
    Enumeration en = breadthFirstEnumeration();
    while (en.hasMoreElements()) {
      LibraryNode n = (LibraryNode) en.nextElement();
      if (n.getId().equals(id) && c.isInstance(n)) {
        return n;
      }
    }
    return null;
  }

  /**
   * Each call rebuilds the full recording list and compares sources linearly. The first recording
   * whose src matches wins.
   */
  public Recording getRecording(String src) {
    Iterator i = getRecordings();
    while (i.hasNext()) {
      Recording r = (Recording) i.next();
      if (r.getSrc().equals(src)) {
        return r;
      }
    }
    return null;
  }
  
  public ArrayIterator getFamilies () {
    return getByClass(Family.class);
  }
  
  public ArrayIterator getLetters () {
    return getByClass(LetterNode.class);
  }

  public ArrayIterator getSpecies () {
    return getByClass(Species.class);
  }
  
  public ArrayIterator getRecordings () {
    return getByClass(Recording.class);
  }
  
  /**
   * Counting builds the whole list of matching nodes on each call.
   */
  public int countRecordings () {
    return getRecordings().size();
  }

  public int countSpecies () {
    return getSpecies().size();
  }
  
  /**
   * Results are in breadth-first order and include this library when it is an instance of klass.
   */
  public ArrayIterator getByClass (Class klass) {
    List l = new ArrayList();
    Enumeration en = breadthFirstEnumeration();
    while (en.hasMoreElements()) {
      Object o = en.nextElement();
      if (klass.isInstance(o)) {
        l.add(o);
      }
    }
    return new ArrayIterator(l);
  }

  protected String getXmlTag() {
    return "library";
  }
  
  protected void appendAttributes(StringBuffer b) {
    super.appendAttributes(b);
    // These attributes are written after the inherited ones, in the order lang, version, type.
    appendAttribute(b, "lang", languageId);
    appendAttribute(b, "version", String.valueOf(version));
    appendAttribute(b, "type", type);
  }

  protected void appendAttributeHtml(StringBuffer b) {
    super.appendAttributeHtml(b);
    String langLabel = Resources.getInstance().getString("Wizard.RecordAnnouncements.NodeInformation.Lang");
    String versionLabel = Resources.getInstance().getString("Wizard.RecordAnnouncements.NodeInformation.Version");
    String typeLabel = Resources.getInstance().getString("Wizard.RecordAnnouncements.NodeInformation.Type");

    b.append(getAttributeHtml(langLabel, languageId));
    b.append(getAttributeHtml(versionLabel, String.valueOf(version)));
    b.append(getAttributeHtml(typeLabel, type));
  }

  public void fromBird(BaseQuabevik bird, int libnum) throws
      LibraryNotFoundException, LibraryOldStyleException, LibraryParseException, IOException {
    // A missing library is reported before any blocks are read.
    if (!bird.isLibraryPresent(libnum)) {
      throw new LibraryNotFoundException("Library Not Found");
    }
    List l = bird.readLibraryBlocks(libnum);
    DataBlock[] blocks = new DataBlock[l.size()];
    l.toArray(blocks);
    try {
      // An empty block list is treated as a library stored in the older format.
      if (blocks.length == 0) {
        Resources.log("No blocks read ... must be old library");
        throw new LibraryOldStyleException("Old Style Library Found");
      }
      fromBlocks(blocks);
    }
    catch (SAXException e) {
      Resources.logStackTrace(e);
      throw new LibraryParseException(e.getMessage());
    } catch (ParserConfigurationException e) {
      Resources.logStackTrace(e);
      throw new LibraryParseException(e.getMessage());
    }
  }

  // Reads clusters backwards from the first upload cluster, collecting library
  // blocks until a block that is neither library nor phrasebook data is found.
  protected List readBlocks(Quabevik bird, int start) throws
      IOException {
    LinkedList l = new LinkedList();
    byte[] buffer;
    boolean readingData = true;
    // Clusters run from start - 1 down to 2048 inclusive. For example, start = 2050 reads clusters
    // 2049 and 2048 unless a non-library block stops the scan earlier.
    for (int i = start - 1; i >= 2048 && readingData; i--) {
      int loc = 32 * i;
      Msg8070i gs = new Msg8070i(40, 1, 16384, loc);
      // Each request returns 16384 bytes, which is eight 2048-byte blocks per cluster.
      buffer = new byte[16384];
      bird.write(gs.buffer);
      bird.read(buffer);
      // Blocks are scanned from last to first, and addFirst keeps the collected list in ascending
      // address order.
      for (int j = 7; j >= 0; j--) {
        DataBlock block = new DataBlock(buffer, j * 2048);
        // Blocks with a bad signature are skipped. Type 1 blocks are passed over, and any other
        // type ends both loops.
        if (block.hasGoodSig()) {
          if (block.getType() == 2L) {
            l.addFirst(block);
          } else if (block.getType() != 1L) {
            readingData = false;
            break;
          }
        }
      }
    }
    return l;
  }

  public void fromDat(File datFile) throws
      IOException, SAXException, ParserConfigurationException {
    // The file is opened read-only.
    RandomAccessFile f = new RandomAccessFile(datFile, "r");
    fromRAF(f);
  }

  protected void fromRAF(RandomAccessFile f) throws
      IOException, SAXException, ParserConfigurationException {
    // Blocks are aligned to the end of the file. For example, a 6144-byte file is read at offsets
    // 4096, 2048 and 0. A file shorter than 2048 bytes yields no blocks.
    long pos = f.length() - 2048L;
    LinkedList l = new LinkedList();
    while (pos >= 0) {
      byte[] buffer = new byte[2048];
      f.seek(pos);
      f.readFully(buffer);
      DataBlock block = new DataBlock(buffer);
      // Only type 2 blocks are kept. Prepending restores file order, and the scan ends at the
      // first start block found going backwards.
      if (block.getType() == 2L) {
        l.addFirst(block);
        if (block.isStartBlock()) {
          break;
        }
      }
      pos -= 2048L;
    }
    DataBlock[] blocks = new DataBlock[l.size()];
    l.toArray(blocks);
    fromBlocks(blocks);
  }

  protected void fromBlocks(DataBlock[] blocks) throws
      IOException, SAXException, ParserConfigurationException {
    // The blocks are read as one continuous byte stream, which is decoded as UTF-8 before parsing.
    AudioBlockInputStream in = new AudioBlockInputStream(blocks);

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(false);
    // Do not resolve external entities from the parsed data
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

    DocumentBuilder builder = factory.newDocumentBuilder();
    Document doc = builder.parse(new InputSource(new InputStreamReader(in,
        "UTF-8")));
    // The document's first child node is passed on, not looked up by element name.
    fromNode(doc.getFirstChild());
  }

  public void fromXmlFile(String xmlFile) throws
      IOException, SAXException, ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(false);
    // Do not resolve external entities from the parsed data
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    // With a null path, the bundled lib.xml is loaded as a class resource next to Library.
    Document doc = xmlFile != null ? builder.parse(new File(xmlFile)) :
                                     builder.parse(new InputSource(
        getResourceAsStream("lib.xml")));
    fromNode(doc.getFirstChild());
  }
  
  protected void setAttributes(NamedNodeMap m) {
    super.setAttributes(m);
    // The language is assigned even when the attribute is absent.
    languageId = getAttribute(m, "lang");
    // The version attribute must hold an integer, or parseInt throws NumberFormatException.
    version = Integer.parseInt(getAttribute(m, "version"));
    String type = getAttribute(m, "type");
    // A missing type keeps the current value, which defaults to QUABEVIK.
    if(type != null)
      this.type = type;
  }
  
  public void store(File f) throws IOException {
    // The file is overwritten and encoded as windows-1252, matching the declaration that toXml
    // writes.
    PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "windows-1252"));
    out.println(toXml());
    out.flush();
    out.close();    
  }
  
  public String toXml() {
    // The declaration comes first so that the inherited XML follows it as the document body.
    StringBuffer b = new StringBuffer("<?xml version=\"1.0\" encoding=\"windows-1252\"?>\n");
    b.append(super.toXml());
    return b.toString();
  }

  public String toPdf() {
    StringBuffer b = new StringBuffer();
    // The output starts with a style line and CRLF line endings, followed by the content from
    // appendPdf.
    b.append("@Z_STYLE70 =\r\n\r\n");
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

  protected void appendDisplayString(StringBuffer b) {
    super.appendDisplayString(b);
    // The display order here is version, lang, type, which differs from the XML attribute order.
    b.append(this.getAttributeDisplayString("version", String.valueOf(version)));
    b.append(this.getAttributeDisplayString("lang", languageId));
    b.append(this.getAttributeDisplayString("type", type));
  }
  
  protected void appendThisHtml(StringBuffer b) {
    HtmlHelper.appendTitle(b, this.getTitle());
  }
  
  public String getTemplateComment() {
    return "Library Title";
  }
  
  public static URL getResource (String name) {
    return Library.class.getResource(name);
  }
  
  public static InputStream getResourceAsStream (String name) {
    return Library.class.getResourceAsStream(name);
  }
  
  /**
   * Two libraries are equal when both id and type match. Anything that is not a Library, including
   * null, is logged and compares unequal.
   */
  public boolean equals(Object o) {
    if(o instanceof Library) {
      Library l = (Library) o;
      return l.getId().equals(id) && l.getType().equals(type);
    } else {
      Resources.log("Huh? " + o + " = " + (o == null ? null : o.getClass()));
      return false;
    }
  }

  /**
   * Throws ClassCastException for a non-Library argument. The base ordering decides first, and
   * type only breaks ties.
   */
  public int compareTo(Object o) {
    Library lib = (Library) o;
    int c = super.compareTo(o);
    return c == 0 ? comparator.compare(getType(), lib.getType()) : c;
  }
    
  /**
   * The first argument is an XML path. The library is re-serialized to the log, and any failure is
   * logged instead of thrown.
   */
  public static void main (String [] args) {
    try {
      Library l = new Library(args[0]);
      Resources.log(l.toXml());
    } catch (Exception e) {
      Resources.logStackTrace(e);
    }
  }
}
