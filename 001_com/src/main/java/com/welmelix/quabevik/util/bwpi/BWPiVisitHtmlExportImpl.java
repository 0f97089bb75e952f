/*
 * Writes one visit as an HTML page, using the inherited output stream `out` from HtmlExportImpl.
 * startExport writes the head, which holds an inline stylesheet and an HTML comment wrapping XML
 * metadata, and then opens the body. exportAnnotation writes one table row per annotation. The
 * metadata is a BWPiAsset that buildAsset fills from the visit's date, location, weather,
 * observers, comments and recordings summary; BWPiAssetFactory then turns it into a string. The
 * location path given at construction goes into that metadata unchanged, and main drives a whole
 * export from the command line through ExportManager.
 */
package com.welmelix.quabevik.util.bwpi;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataAccessBridge;
import com.welmelix.quabevik.data.ExportListener;
import com.welmelix.quabevik.data.ExportOptions;
import com.welmelix.quabevik.data.export.ExportImpl;
import com.welmelix.quabevik.data.export.ExportManager;
import com.welmelix.quabevik.data.export.ExportUtil;
import com.welmelix.quabevik.data.export.HtmlExportImpl;
import com.welmelix.quabevik.ui.lang.RecordingsSummary;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * HTML implementation for exporting a single Visit
 */

public class BWPiVisitHtmlExportImpl extends HtmlExportImpl implements ExportImpl {

  /**
   * Copied as-is into asset.location for every exported visit; main gets it from
   * DataAccessBridge.getLocationPath using the visit id.
   */
  protected String locationPath;
  
  public BWPiVisitHtmlExportImpl(String locationPath){
    this.locationPath = locationPath;
  }
  
  /**
   * Uses the same resource string as asset.source, so the file name prefix and the metadata source
   * always match.
   */
  public String getFilePrefix() {
    return getString("Plugins.BWPi.QuabevikSource");
  }
  
  /**
   * The header list is kept as one resource string and split by StringUtil.toArray.
   */
  public String[] getColumns(){
    return StringUtil.toArray(getString("Plugins.BWPiExportVisit.Columns"));
  }
  
  /**
   * The species-level variant writes nothing, so this exporter produces output only for a single
   * visit.
   */
  public void startExport(Species s, Visit[] visits) throws IOException{
  }

  public void startExport(Visit v) throws IOException{
    out.println("<html>");
    out.println("<head>");
    out.println("<style type='text/css'><!-- body { font-family: arial; font-size: 10pt; } .headerlabel { font-family: arial; font-size: 10pt; font-weight: bold; color: #006600; } .headertext { font-family: arial; font-size: 10pt; color: #006600; } .recordingsheader { font-family: arial; font-size: 10pt; font-weight: bold; text-align: center; background: #dddddd; } .annotation {font-family: arial; font-size: 10pt; color: #666666; } .right { font-family: arial; font-size: 10pt; text-align: right; color: #666666; } .left { font-family: arial; font-size: 10pt; text-align: left; color: #666666; } --></style>");
    // The metadata must be written between head and body, so this call sits after the stylesheet
    // and before the head is closed.
    printRDF(v);
    out.println("</head>");
    out.println("<body>");
  }

  /**
   * Only six values reach the page (time, type, species name, quantity, comments, duration); the
   * ids, row number, raw time, rating and audio file name are accepted but not written.
   */
  public void exportAnnotation(long recordingId, long annotationId, int rowNum, String displayTime, long rawTime,
    int rating, long speciesId, String speciesName, String quantity, String comments, String type, String duration, 
	String audioFileName) throws IOException{
    out.println("  <tr class='annotation'>");
    exportCell(displayTime, 2);
    exportCell(type);
    exportCell(speciesName);
    exportCell(quantity);
    exportCell(comments, 1);
    exportCell(duration, 2);
    out.println("  </tr>");
  }

  /**
   * Wrapping the XML in an HTML comment keeps browsers from rendering it. If building or
   * serializing the asset throws, the stack trace is logged and an empty XML element is written,
   * so the page export still goes on.
   */
  protected void printRDF(Visit v){
    out.println("<!--");
    out.println("<XML>");
    try{
      BWPiAsset asset = buildAsset(v);
      out.println(BWPiAssetFactory.getInstance().getMetaDataAsString(asset));
    }
    catch(Exception ex){
      Resources.logStackTrace(ex);
    }
    out.println("</XML>");
    out.println("-->");
  }

  /**
   * A null location, weather or observers field falls back to the localized unknown string, and
   * null comments become empty. For example, a visit with no location gets the title "<display
   * date> <unknown text>". Both the create and modified dates are the moment of export.
   */
  protected BWPiAsset buildAsset(Visit v){
    BWPiAsset asset = new BWPiAsset();
    String date = Resources.getInstance().getDisplayDate(v.getDate(), v.getTimeZone());
    String loc = (v.getLocation() != null) ? v.getLocation().getDescription() : getString("ExportUtil.Unknown");
    String weather = (v.getWeather() != null) ? v.getWeather().getDescription() : getString("ExportUtil.Unknown");
    String observers = (v.getObservers() != null) ? v.getObservers() : getString("ExportUtil.Unknown");
    String comments = (v.getComments() != null) ? v.getComments() : "";
    RecordingsSummary r = v.getRecordingsSummary();
    asset.title = date+" "+loc;
    asset.description = comments;
    asset.source = getString("Plugins.BWPi.QuabevikSource");
    asset.author = "";
    asset.location = locationPath;
    asset.date = date;
    asset.copyright = "";
    asset.file = ExportManager.getFileName(this, v);
    asset.type = "html";
    asset.dataSource = "QuabeVik Song and Notes Organizer";
    asset.createDate = new Date();
    asset.modifiedDate = new Date();
    asset.createTool = "QuabeVik";
    // Notes join the recordings summary, weather and observers into one sentence-style string,
    // each part after its localized label.
    asset.notes = ExportUtil.toString(r)+
      ".  "+getString("ExportUtil.Weather")+" - "+weather+
      ".   "+getString("ExportUtil.Observers")+" - "+observers;
    asset.lang = Resources.getInstance().getLocale().getLanguage();
    asset.timeZone = v.getTimeZone();
    return asset;
  }
  
  private final String getString(String key){
    return Resources.getInstance().getString(key);
  }
  
  /**
   * The name is built as prefix, underscore, ExportUtil's name for the visit, a dot, and then the
   * inherited extension.
   */
  protected String getFileName(Visit v){
    return getFilePrefix()+"_"+ExportUtil.getExportFileName(v)+"."+getFileExtension();
  }
  
  /**
   * args[0] is the export target file and args[1] is the visit id; the id is parsed twice, once
   * for the location path and once for the export. Song and notes audio are both left out, and the
   * listener only prints progress. init binds the data bridge and this exporter before exportVisit
   * runs.
   */
  public static final void main(String[] args){
    try{
      DataAccessBridge dab = new DataAccessBridge(null, false);
      ExportManager em = new ExportManager();
      BWPiVisitHtmlExportImpl bwe = new BWPiVisitHtmlExportImpl(
        dab.getLocationPath(Long.parseLong(args[1]), true));      
      ExportOptions eo = new ExportOptions(){
        public boolean includeSongAudio(){return false;};      
        public boolean includeNotesAudio(){return false;};      
      };      
      ExportListener l = new ExportListener(){
        public void exportStarted(){System.out.println("Export started");}
        public void recordingCount(int count){System.out.println(count+" recordings found");}
        public void recordingExported(String path){System.out.println("Exporting "+path);}
        public void exportComplete(String f){System.out.println("Export completed to "+f);}
      };      
      em.init(dab, bwe);
      em.exportVisit(new File(args[0]), Long.parseLong(args[1]), eo, l);
    }
    catch(Exception e){e.printStackTrace();}
    
  }

}
