/*
 * Loads a species taxonomy into two lookups: species id to title, and a normalized name key to
 * node. It also collects the annotated species of visits and recordings, and builds html and audio
 * asset metadata for a species. Saving is handed to BWPiAssetFactory. Lookups go through one
 * shared instance: getInstance creates it lazily, newInstance replaces it, and the static lookup
 * reads whichever instance is current. Name keys from getKey ignore case, word order and some
 * punctuation.
 */
package com.welmelix.quabevik.util.bwpi;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.SpeciesHelper;
import com.welmelix.quabevik.data.export.ExportManager;
import com.welmelix.quabevik.ui.lang.Annotation;
import com.welmelix.quabevik.ui.lang.Note;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.SongNote;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.TextNote;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.ui.lang.VoiceNote;
import com.welmelix.quabevik.ui.lang.Weather;
import com.welmelix.quabevik.util.BirdUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * An implementation of the SpeciesHelper interface that provides methods for translating species identifiers
 * into descriptions.
 */
public class BWPiSpeciesHelper implements SpeciesHelper {

  /**
   * Keyed by the node path without its "Species/" prefix; the value is the node title.
   */
  protected HashMap<String, String> speciesMap;
  /**
   * Keyed by getKey(title), so two titles with the same key keep only the node read last.
   */
  protected HashMap<String, BWPiNode> nodeMap;

  private static BWPiSpeciesHelper instance;

  /**
   * Loading errors are caught in initMap, so the instance can exist with empty maps.
   */
  private BWPiSpeciesHelper() {

    initMap();
  }

  public static synchronized BWPiSpeciesHelper getInstance() {

    if (instance == null) {

      instance = new BWPiSpeciesHelper();
    }

    return instance;
  }

  /**
   * Replaces the shared instance and reloads the taxonomy; code that kept the previous instance
   * still sees its old maps.
   */
  public static synchronized BWPiSpeciesHelper newInstance() {

    Resources.log("BWPiSpeciesHelper creating new instance");

    instance = new BWPiSpeciesHelper();
    return instance;
  }

  /**
   * Returns the default when no instance exists yet and does not create one.
   */
  public static String lookup(String id, String defaultDescription) {

    return instance == null ? defaultDescription : instance.getDescription(id, defaultDescription);
  }

  public Map<String, String> getSpeciesMap() {

    return speciesMap;
  }

  public Map<String, BWPiNode> getNodeMap() {

    return nodeMap;
  }

  public String getDescription(String id) {

    return speciesMap.get(id);
  }

  /**
   * Normalizes the name with getKey and looks up that exact key, returning null when nothing
   * matches; name must not be null.
   */
  public BWPiNode getClosestMatch(String name) {

    return nodeMap.get(getKey(name));
  }

  public String getDescription(String id, String defaultDescription) {

    String d = getDescription(id);
    return d == null ? defaultDescription : d;
  }

  protected void initMap() {

    try {
      // The maps are created before any reading, so they are non-null even when loading fails.
      speciesMap = new HashMap<String, String>();
      nodeMap = new HashMap<String, BWPiNode>();

      CrexProperties cp = CrexProperties.getInstance();

      // Without an install path the maps stay empty.
      if (cp.getInstallPath() != null) {

        File speciesFile = getSpeciesFile(cp);

        TaxonReader tr = new TaxonReader();
        TreeNode root = tr.read(speciesFile);

        // Only the root's direct children are indexed.
        for (int i = 0; i < root.getChildCount(); i++) {

          DefaultMutableTreeNode tn = (DefaultMutableTreeNode) root.getChildAt(i);
          BWPiNode n = (BWPiNode) tn.getUserObject();
          speciesMap.put(getId(n.getPath()), n.getTitle());
          nodeMap.put(getKey(n.getTitle()), n);
        }
      }
    }
    catch (Exception e) {
      Resources.logStackTrace(e);
    }
  }

  /**
   * Builds an order-free key. "Chickadee, Black-capped" is lowercased, the comma is dropped, and
   * the text splits at the space and hyphen into "chickadee", "black" and "capped". Sorting gives
   * "blackcappedchickadee", the same key as "Black-capped Chickadee".
   */
  public static String getKey(String name) {

    String s = name.toLowerCase();

    List<StringBuffer> l = new ArrayList<StringBuffer>();
    StringBuffer b = new StringBuffer();
    l.add(b);

    for (int i = 0; i < s.length(); i++) {

      char c = s.charAt(i);

      // Hyphen and space end the current part; repeated separators make empty parts, which add
      // nothing to the key.
      if (c == '-' || c == ' ') {

        b = new StringBuffer();
        l.add(b);
      }
      else if (c == ',' || c == '\'' || c == '`') {

        // no op
      }
      else {

        // Comma, apostrophe and backtick are dropped above without splitting, so "don't"
        // contributes "dont".
        b.append(c);
      }
    }

    String[] parts = new String[l.size()];

    for (int i = 0; i < parts.length; i++) {

      // Trimming removes other whitespace, such as tabs, at the ends of a part.
      parts[i] = l.get(i).toString().trim();
    }

    // Sorting makes the key independent of word order.
    Arrays.sort(parts);

    b = new StringBuffer();

    for (int i = 0; i < parts.length; i++) {

      b.append(parts[i]);
    }

    return b.toString();
  }

  public static String getId(String path) {

    if (path != null) {

      // The 8 characters are "Species/", so "Species/abc" gives "abc"; other paths come back
      // unchanged.
      return path.startsWith("Species/") ? path.substring(8) : path;
    }
    return null;
  }

  protected File getSpeciesFile(CrexProperties cp) {

    // Tries the UI locale language first, then the Settings/Language property, then "en".
    String lang = Resources.getInstance().getLocale().getLanguage();
    File specFile = cp.getSpeciesFile(lang);

    if (!specFile.exists()) {

      // try the language setting from the CREX properties
      lang = cp.getProperty("Settings", "Language");
      // When the property is missing, specFile is still the first missing file, so the next check
      // falls through to English.
      if (lang != null) {

        specFile = cp.getSpeciesFile(lang);
      }

      // default to English if not found
      if (!specFile.exists()) {

        // If the English file is missing too, the missing file is returned and the read in initMap
        // fails and is logged.
        specFile = cp.getSpeciesFile("en");
      }
    }

    return specFile;
  }

  public Species[] getSpecies(Visit visit) {

    // Collected in a HashSet, so duplicates across recordings are removed according to Species
    // equality; the array order is unspecified.
    Set<Species> set = new HashSet<Species>();

    Recording[] recordings = visit.getRecordings();

    if (recordings != null) {

      for (int i = 0; i < recordings.length; i++) {

        set.addAll(getSpeciesSet(recordings[i]));
      }
    }

    return toArray(set);
  }

  public Species[] getSpecies(Recording recording) {

    return toArray(getSpeciesSet(recording));
  }

  public Set<Species> getSpeciesSet(Recording recording) {

    Set<Species> set = new HashSet<Species>();

    Annotation[] annotations = recording.getAnnotations();

    if (annotations != null) {

      for (int i = 0; i < annotations.length; i++) {

        Annotation a = annotations[i];
        Species s = a.getSpecies();

        // Keeps only species that have a BWPi id, because assets are built from that id.
        if (s != null && s.getBWPiId() != null) {

          set.add(s);
        }
      }
    }

    return set;
  }

  public Species[] toArray(Set<Species> s) {

    Species[] species = new Species[s.size()];
    s.toArray(species);
    return species;
  }

  public void saveSpeciesHtml(String dataSourceId, DataModel model, Species[] species) {

    BWPiAssetFactory assetFactory = BWPiAssetFactory.getInstance();

    // Each species is saved on its own, so one failure is logged and the rest are still saved.
    for (int i = 0; i < species.length; i++) {

      Species s = species[i];

      try {

        assetFactory.saveSpeciesHtml(dataSourceId, model, s);
      }
      catch (Exception e) {

        Resources.log("Error saving species html for " + s);
        Resources.logStackTrace(e);
      }
    }
  }

  public BWPiAsset buildHtmlAsset(Species species) {

    // The template receives the species description as argument {0}.
    String template = Resources.getInstance().getString("Plugins.BWPi.ExportAnnotations.RDF.Description");
    Object[] args = new Object[1];
    args[0] = species.getDescription();
    String rdfDescription = MessageFormat.format(template, args);

    BWPiAsset a = new BWPiAsset();

    a.title = species.getDescription();
    // getId strips this same "Species/" prefix, so getId(a.taxon) gives back the BWPi id.
    a.taxon = "Species/" + species.getBWPiId();  // needs to match what is in CREX for the species 'path'
    a.description = rdfDescription;
    a.source = Resources.getInstance().getString("Plugins.BWPi.QuabevikSource");
    a.author = "";
    a.location = "";  // location at time of creation
    a.date = "";  // date and time of creation
    a.copyright = "";
    a.file = ExportManager.getFileName(Resources.getInstance().getString("Plugins.BWPi.QuabevikSource"), "html", species);  // file basename
    a.type = "html"; //"html" source type
    a.dataSource = "QuabeVik Song and Notes Organizer";
    a.createDate = new Date();
    a.modifiedDate = new Date();
    a.createTool = "QuabeVik"; // what created this asset and any relevant versioning information
    a.notes = "";  // any useful boilerplate
    a.lang = Resources.getInstance().getLocale().getLanguage();
    a.timeZone = "";

    return a;
  }

  public BWPiAsset buildAudioAsset(Visit visit, Recording recording, Species species) {
    String template = Resources.getInstance().getString("Plugins.BWPi.ExportAnnotations.Audio.Description");
    Object[] args = new Object[1];
    args[0] = species.getDescription();
    String audioDescription = MessageFormat.format(template, args);

    BWPiAsset a = new BWPiAsset();

    a.title = species.getDescription();
    a.taxon = "Species/" + species.getBWPiId();  // needs to match what is in CREX for the species 'path'
    a.description = audioDescription;
    a.source = Resources.getInstance().getString("Plugins.BWPi.QuabevikSource");
    a.author = "";
    // A visit without a location gives an empty string.
    a.location = visit.getLocation() == null ? "" : visit.getLocation().getDescription();
    a.date = Resources.getInstance().getDisplayDate(visit.getDate(), visit.getTimeZone());
    a.copyright = "";
    a.file = getAudioFileName(Resources.getInstance().getString("Plugins.BWPi.QuabevikSource"), "mp3", species);
    a.type = "soun"; //"soun" source type
    a.dataSource = "QuabeVik Song and Notes Organizer";
    a.createDate = new Date();
    a.modifiedDate = new Date();
    a.createTool = "QuabeVik Digital Recorder";
    // The notes text is built from the visit and from the recording's note type.
    a.notes = makeNotes(visit.getComments(), visit.getWeather(), visit.getObservers(), getType(recording));
    a.lang = Resources.getInstance().getLocale().getLanguage();
    a.timeZone = visit.getTimeZone();

    return a;
  }

  /**
   * Adds each non-null part followed by a period. Comments "Windy", no weather, observers "A" and
   * no type give "Windy.  Observers: A.", with the trailing spaces trimmed. All nulls give "".
   */
  protected String makeNotes(String comments, Weather weather, String observers, String type) {

    StringBuffer b = new StringBuffer();

    if (comments != null) {

      b.append(comments).append(".  ");
    }

    if (weather != null && weather.getDescription() != null) {

      b.append("Weather: ").append(weather.getDescription()).append(".  ");
    }

    if (observers != null) {

      b.append("Observers: ").append(observers).append(".  ");
    }

    if (type != null) {

      b.append("Audio Type: ").append(type).append(".");
    }

    return b.toString().trim();
  }

  /**
   * Gives "<id>_<prefix>_<key>.<ext>", where key comes from BirdUtil.makeId of the description; a
   * null prefix drops the middle part.
   */
  public static String getAudioFileName(String prefix, String ext, Species s) {

    String title = s.getDescription();

    String fn = BirdUtil.makeId(title) + "." + ext;
    return prefix == null ? s.getBWPiId() + "_" + fn : s.getBWPiId() + "_" + prefix + "_" + fn;
  }

  /**
   * Maps the recording's note class to a localized label, testing VoiceNote, then SongNote, then
   * TextNote. It returns null when there is no note or another kind of note, and makeNotes then
   * leaves the type out.
   */
  public static final String getType(Recording r) {

    // The specific type is dependent on what exists in the Recording.
    Note n = r.getNote();

    if (n == null) {

      return null;
    }

    if (n instanceof VoiceNote) {

      return Resources.getInstance().getString("ExportUtil.Note");

    }
    else if (n instanceof SongNote) {

      return Resources.getInstance().getString("ExportUtil.Song");

    }
    else if (n instanceof TextNote) {

      return Resources.getInstance().getString("ExportUtil.Info");

    }

    return null;
  }

  public static final void main(String[] args) {

    // Prints the node map of a newly loaded instance.
    System.out.println(BWPiSpeciesHelper.getInstance().getNodeMap());
  }

}
