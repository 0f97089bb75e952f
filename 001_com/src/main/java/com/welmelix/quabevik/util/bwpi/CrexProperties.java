/*
 * Finds the BWPi installation and caches its Crex.ini as a flat Properties table whose keys look
 * like "Category.key", behind a lazily created shared instance. The constructor first locates the
 * version and install folder, using the Windows registry when not on a Mac and a UI property as
 * fallback, and then parses the ini. A missing install or missing ini is only logged, which leaves
 * an instance with no properties and possibly a null install folder. Accessors build list and
 * template files under the install folder, turn "<map" values into maps, and list data sources by
 * consecutive numbers. Whether QuickTime can start is probed once and cached.
 */
package com.welmelix.quabevik.util.bwpi;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.util.StringUtil;
import com.welmelix.quabevik.util.WindowsRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import quicktime.QTSession;

/**
 * Provides access to the BWPi Crex.ini properties
 */
public class CrexProperties {
  
  /** Registry location for the BWPi root folder (Windows platform only) */
  public static final String REG_PATH = "SOFTWARE\\BirdGuides\\BWPi";

  /** The file with BWPi property settings */
  public static final String CREX_INI = "Crex.ini";

  /** The Crex version corresponding to the BWPi version 2 */
  public static final String VERSION_20 = "2.0";

  /** The category for data sources in the Crex.ini */
  public static final String CAT_DATASOURCES = "DataSources";

  /** The category for metadata in the Crex.ini */
  public static final String CAT_METADATA = "Metadata";

  /** The category for settings in the Crex.ini*/
  public static final String CAT_SETTINGS = "Settings";

  /** The category for product information in the Crex.ini*/
  public static final String CAT_PRODUCT = "Product";

  /** The AssetTemplate property */
  public static final String PROP_ASSET_TEMPLATE = "AssetTemplate";
  
  /** The language (locale) property */
  public static final String PROP_LANGUAGE = "Language";
  
  /** The product version property */
  public static final String PROP_VERSION = "ProdVersion";

  /** Registry value holding the BWPi version */  
  public static final String REG_VERSION = "Version";
  
  /** Registry value holding the BWPi install path */
  public static final String REG_INSTALL = "InstallPath";
  
  /**
   * Filled only by loadProperties; a line "AssetTemplate=x" under "[Metadata]" is stored as
   * "Metadata.AssetTemplate".
   */
  protected Properties props = new Properties();

  /**
   * Stays null when no install folder is found. initCrex then throws before the constructor's log
   * line that reads this field.
   */
  protected File crexFile;

  /**
   * Taken from the registry if available, otherwise from Product.ProdVersion in the ini.
   */
  protected String version;

  protected String installDir;

  /**
   * Null means not yet probed; hasQuicktime sets it on first use.
   */
  protected Boolean hasQuicktime;

  
  private static CrexProperties instance;
  
  /**
   * initCrex must run first because it sets installDir and crexFile, which loadProperties reads.
   */
  private CrexProperties(){
    try{
      initCrex();
      loadProperties();
      Resources.log("BWPi version "+version);
      Resources.log("BWPi install dir "+installDir);
      Resources.log("BWPi crex file "+crexFile.getPath()+" exists="+crexFile.exists());
    }
    catch(FileNotFoundException fnf){
      Resources.log(fnf.getMessage());
    }
    catch(IOException ex){
      Resources.logStackTrace(ex);
    }
  }

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized CrexProperties getInstance(){
    if(instance == null){
      instance = new CrexProperties();
    }
    return instance;
  }

  /**
   * Replaces the shared instance with a new one that re-reads the Crex.ini
   */
  public static synchronized CrexProperties newInstance(){
    Resources.log("CrexProperties creating new instance");
    // Callers that kept the previous instance keep its old data; only later getInstance calls see
    // the re-read values.
    instance = new CrexProperties();
    return instance;
  }

  /**
   * The match is exact, so "2.0" counts but "2.00" does not, and a null version gives false.
   * Calling this may create the shared instance and so read the ini.
   */
  public static boolean hasVersion20(){
    String version = getInstance().getVersion();
    return (version != null && version.equals(VERSION_20));
  }

  /**
   * Determines if Quicktime is installed
   */  
  public boolean hasQuicktime(){
    if(hasQuicktime == null){
      try{
        // Opening and closing a session is the probe. Catching Throwable means that missing native
        // libraries or classes also count as not installed.
        QTSession.open();
        QTSession.close();
        hasQuicktime = new Boolean(true);
      }
      catch(Throwable t){
        Resources.log("Quicktime init error: "+t.getMessage());
        hasQuicktime = new Boolean(false);
      }
    }
    return hasQuicktime.booleanValue();
  }
  
  public String getVersion(){
    return version;
  }

  public String getInstallPath(){
    return installDir;
  }
  
  public File getInstallDir(){
    return (installDir == null) ?  null : new File(installDir);
  }

  public File getAssetTemplate(){
    // Resolved against the install folder; the result is null when that folder is unknown.
    String template = getProperty(CAT_METADATA, PROP_ASSET_TEMPLATE);
    return (getInstallDir() == null) ?
      null : new File(getInstallDir(), template);
  }

  public File getTaxonFile(String lang){
    // The language code is put into a fixed name, for example "en" gives
    // Lists/BWPi_Family_List_en.xml under the install folder.
    String path = "Lists/BWPi_Family_List_"+lang+".xml";
    return (getInstallDir() == null) ?
      null : new File(getInstallDir(), path);
  }

  public File getSpeciesFile(String lang){
    String path = "Lists/BWPi_Species_List_"+lang+".xml";
    return (getInstallDir() == null) ?
      null : new File(getInstallDir(), path);
  }

  public String getProperty(String key){
    return props.getProperty(key);
  }
  
  public String getProperty(String category, String key){
    // Joins category and key with a dot to match the key scheme used by loadProperties.
    return props.getProperty(category+"."+key);
  }

  public Map getMapProperty(String category, String key){
    return toMap(getProperty(category, key));
  }
  
  public CrexDataSource[] getDataSources(){
    // Numbering starts at 1 and stops at the first number with no map value. With entries 1, 2 and
    // 4, only 1 and 2 are returned.
    int i = 1;
    List l = new ArrayList();
    Map m = getMapProperty(CAT_DATASOURCES, String.valueOf(i));
    while(m != null){
      l.add(new CrexDataSource(m));
      m = getMapProperty(CAT_DATASOURCES, String.valueOf(++i));
    }
    CrexDataSource[] dataSources = new CrexDataSource[l.size()];
    l.toArray(dataSources);
    return dataSources;    
  }

  public CrexDataSource getDataSource(String id){
    // The list is rebuilt on every call; this is a linear search by id that returns null when
    // nothing matches.
    CrexDataSource[] ds = getDataSources();
    for(int i=0;i<ds.length;i++){
      if(ds[i].getId().equals(id)){
        return ds[i];
      }
    }
    return null;
  }
    
  protected Map toMap(String val){
    // Only values starting with "<map" count; the leading four characters and the last two are cut
    // off and the rest is trimmed. For example "<map a=1 />" gives "a=1" to StringUtil.toMap.
    if(val != null && val.startsWith("<map")){
      return StringUtil.toMap(
        val.substring(4, val.length()-2).trim());
    }
    return null;
  }

  protected void initCrex() throws IOException{
    // Registry lookups are skipped on a Mac, and any registry error is ignored, which leaves the
    // values null for the fallback below.
    if(!Resources.isMac()){
      try{
        // Get the location of the properties
        version = WindowsRegistry.getInstance().getLocalMachineKeyValue(REG_PATH, REG_VERSION);
        installDir = WindowsRegistry.getInstance().getLocalMachineKeyValue(REG_PATH, REG_INSTALL);
      }
      catch(Exception e){}
    }
    // The BWPiRoot UI property is used only when the registry gave no install path.
    if(installDir == null){
      installDir = findInstallDir();
    }
    if(installDir == null) throw new FileNotFoundException("Could not find BWPi installation");
    crexFile = new File(new File(installDir), CREX_INI);
    // Make sure the properties file exists
    if(!crexFile.exists()) throw new FileNotFoundException(CREX_INI+" not found");
  }
  
  protected String findInstallDir(){
    return Resources.getInstance().getUIProperty("BWPiRoot");
  }
  
  protected void loadProperties() throws IOException{
    // Read the properties into a cache object
    BufferedReader in = new BufferedReader(new FileReader(crexFile));
    String line = in.readLine();
    String key, val, cat = null;
    int i;
    while(line != null){
      // Each line is trimmed, so indentation is ignored. A "[Name]" line starts a new category.
      line = line.trim();
      if(line.startsWith("[") && line.endsWith("]")){
        cat = line.substring(1, line.length()-1);
      }
      else{
        i = line.indexOf("=");
        if(i != -1){
          // The key is everything before the first "=", so "Language = en" is stored under
          // "Settings.Language " with the space kept. Lines before any category, lines with
          // nothing after "=", and lines without "=" are dropped, and a repeated key overwrites
          // the earlier one.
          key = line.substring(0, i);
          val = (i+1 < line.length()) ? line.substring(i+1) : null;
          if(cat != null && val != null){
            props.setProperty(cat+"."+key, val);
          }
        }
      }
      line = in.readLine();
    }
    // If version wasn't retrieved from registry, try getting it here
    if(version == null){
      // This runs after parsing, so a registry version always takes precedence over the ini.
      version = getProperty(CAT_PRODUCT, PROP_VERSION);    
    }
  }
  
  public void print(){
    Enumeration keys = props.propertyNames();
    while(keys.hasMoreElements()){
      String key = (String)keys.nextElement();
      Resources.log(key+"="+props.getProperty(key));
    }
  }
  
  public static final void main(String[] args){
    try{
      // hasVersion20 creates the shared instance, and the next line builds a second, separate
      // instance, so the ini is read twice.
      System.out.println("Version2.0="+CrexProperties.hasVersion20());
      CrexProperties props = new CrexProperties();
      CrexDataSource[] d = props.getDataSources();
      for(int i=0; i<d.length;i++){
        System.out.println(d[i]);
      }
      System.out.println(props.getAssetTemplate().getPath());
    }
    catch(Exception e){e.printStackTrace();}
  }
}
