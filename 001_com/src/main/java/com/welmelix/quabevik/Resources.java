/*
 * Builds one shared store of application settings and resources when the class is first touched,
 * then serves it to the rest of the program through static and instance getters. The constructor
 * runs in a fixed order: logging goes to the console when dev.dir is set and to a rotating file in
 * the user's home otherwise. It then creates the install and user directory trees, empties tmp,
 * loads props/ui.properties, derives locale, timezone and calendar from it, loads the message
 * bundles and caches the software version. Later lookups check JVM system properties before
 * ui.properties, and setUIProperty writes the whole property set back to disk.
 */
package com.welmelix.quabevik;

import com.welmelix.quabevik.data.lang.Version;
import com.welmelix.quabevik.util.LogFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.Collator;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instance state is filled in once by the constructor and then read through getters. Only
 * firmwareVersion, the lazily loaded version property sets and uiProperties change afterwards.
 */
public class Resources 
{
	  /**
	   * Its value also becomes the install directory itself, and the parent of the QuabeVik user
	   * directory, in initFileSystem.
	   */
	  public static final String JVM_PROPERTY_DIRECTORY = "dev.dir";  // If this is set, it overrides the user directory and logging
      /**
       * Read by initTime before the Locale UI property, so a JVM option wins over the saved
       * setting.
       */
      public static final String JVM_PROPERTY_LOCALE    = "dev.locale";
      /**
       * Read by initTime before the Timezone UI property, so a JVM option wins over the saved
       * setting.
       */
      public static final String JVM_PROPERTY_TIMEZONE  = "dev.timezone";
      /**
       * Read by eraseOnUpload before the EraseOnUpload UI property.
       */
      public static final String JVM_PROPERTY_ERASE     = "dev.eraseOnUpload";

      /**
       * Key names inside props/ui.properties. Because getUIProperty consults System properties
       * first, a -D option with the same name overrides the saved value for every getter built on
       * it.
       */
      public static final String UI_PROPERTY_LOCALE                      = "Locale";
      public static final String UI_PROPERTY_TIMEZONE                    = "Timezone";
      public static final String UI_PROPERTY_BREAKONCLICK                = "BreakOnClick";
      public static final String UI_PROPERTY_ERASE                       = "EraseOnUpload";
      public static final String UI_PROPERTY_PRINTDB                     = "PrintDB";
      public static final String UI_PROPERTY_DUMPDB                      = "DumpDB";
      public static final String UI_PROPERTY_BYPASS_VERSION_DOWNLOAD     = "BypassVersionDownload";
      public static final String UI_PROPERTY_BYPASS_DLL_LOAD             = "BypassDLLLoad";
      public static final String UI_PROPERTY_USE_BETA_UPDATES            = "UseBetaUpdates";
      public static final String UI_PROPERTY_LAST_UPLOADED_LOCATION      = "LastUploadedLocation";
      /**
       * Its value is a bundle suffix: getExtensionBundle prefixes it with the resources package,
       * and strings in that bundle take precedence over the base bundle in getString.
       */
      public static final String UI_PROPERTY_EXTENSION_BUNDLE            = "ResourceBundle";
      public static final String UI_PROPERTY_MAX_ALERT_ACKNOWLEDGED      = "MaxAlertAck";
      public static final String UI_PROPERTY_SHOW_ALERTS_ON_STARTUP      = "ShowAlertsOnStartup";
      public static final String UI_PROPERTY_EXPORT_VISIT_ROOT           = "ExportVisitRoot";
      public static final String UI_PROPERTY_EXPORT_RECORDING_ROOT       = "ExportRecordingRoot";
      public static final String UI_PROPERTY_TAIL_TRIM_MILLIS            = "TailTrimMillis";
      public static final String UI_PROPERTY_SKIP_START_BLOCKS           = "SkipStartBlocks";
      public static final String UI_PROPERTY_MAX_REC_SECS                = "MaxRecSecs";
      public static final String UI_PROPERTY_PLAYBACK_DELAY_MILLIS       = "PlaybackDelayMillis";
      public static final String UI_PROPERTY_BWPI_ROOT                   = "BWPiRoot";
      public static final String UI_PROPERTY_BWPI_ENABLED                = "IsBWPiEnabled";
      public static final String UI_PROPERTY_SYNCH_BWPI_ANNOTATIONS      = "BWPiSynchAnnotations";
      public static final String UI_PROPERTY_BWPI_DATA_SOURCE_ID         = "BWPiDataSourceId";
      public static final String UI_PROPERTY_BWPI_DEFAULT_DATA_SOURCE_ID = "user";
      public static final String UI_PROPERTY_LIBRARY_BUILDER_ALTGROUPS   = "LibraryBuilderAltGroups";
      public static final String UI_PROPERTY_TWEAK_AUTORUN               = "TweakAutorun";
      public static final String UI_PROPERTY_ANNOUNCE_SECS               = "AnnounceSecs";
      
      public static final String UI_PROPERTY_DOWNLOAD_TARGET             = "DownloadSlot";
     
      
      /**
       * Keys read from version files: "version" comes from the bundled
       * resources/version.properties in getVersion and from etc/guiVersion.txt in
       * getFullPackageName.
       */
      public static final String VERSION_FILE_PROPERTY_GUI_VERSION         = "version";
      public static final String VERSION_FILE_PROPERTY_DOWNLOAD_URI        = "download";
      public static final String VERSION_FILE_PROPERTY_LATEST_ALERT        = "latest.alert";
      
      /**
       * The root logger (empty name), so the handlers and level set here apply to every logger
       * that passes records up to the root.
       */
      private static Logger _logger;
      /**
       * Created eagerly in the static initializer, so the first use of the class runs the whole
       * constructor, including directory creation and file I/O.
       */
      private static Resources _instance;
      /**
       * Object whose class resolves classpath resources. Relative names such as
       * resources/version.properties resolve against that class's package.
       */
      private static Object    _reference;

      private static Boolean usingBWPi;
      
      /**
       * Base message bundle, loaded for the current locale by initResources.
       */
      private PropertyResourceBundle resources;
      /**
       * Optional override bundle; it stays null unless the ResourceBundle UI property names one.
       */
      private PropertyResourceBundle resourceExtension;

      private Locale locale;
      private TimeZone timezone;

      /**
       * Per-user data root (db, etc, props, libraries, export, tmp).
       */
      private File userDir;
      /**
       * Install root holding help and bin.
       */
      private File quabevikDir;
      private String version;
      private String firmwareVersion;

      /**
       * Null until getGuiVersionProperties first runs.
       */
      private Properties guiVersionProperties;
      private Properties rbVersionProperties;

      /**
       * Loaded by initProps and saved back by setUIProperty.
       */
      private Properties uiProperties;
      private Calendar calendar;

      // -----------------------------------------------------------------------------------------------------------------------
      // Constructors

      static
      {
    	  // The logger has to be assigned before the instance is built, because the constructor
    	  // configures its handlers and logs through it at once.
    	  _logger = Logger.getLogger("");
          _instance = new Resources();
      }

      private Resources()
      {
    	  // Set before getVersion at the end of this constructor, which loads its resource through
    	  // this reference.
    	  _reference = this;  // Object whose class is used to look up resources

          // Runs first so every later log line reaches the handler chosen here.
          initLogging();

          log("\n\nQuabeVik Song and Notes Organizer - " + new Date());
          log("Java:  " + prop("java.version"));
          log("OS:  " + prop("os.name") + " " + prop("os.arch") + " " + prop("os.version"));
          log("JavaLibs: " + prop("java.library.path"));

          // Has to precede initProps, because initProps opens a file inside the props directory
          // that is created here.
          initFileSystem();

          log("Quabevik Install Directory:  " + quabevikDir.getAbsolutePath());
          log("Quabevik User Directory:  " + userDir.getAbsolutePath());
      
          // Lists each entry under /Volumes when that directory exists, and logs each one, plus a
          // marker line when it holds an RB2.CFG file. Nothing else uses the result.
          File vols = new File("/Volumes");
          if (vols.exists())
          {
        	  for(File vol : vols.listFiles())
        	  {
        		  log("Vol=" + vol.getName() + ", " + vol.getAbsolutePath());

        		  File cfg = new File(vol, "RB2.CFG");
        		  if (cfg.exists())
        		  {
        			  log("Gotit");
        		  }
        	  }
          }
          // Has to precede initTime and initResources, since both read uiProperties: initTime
          // reads it directly, and initResources reads it via getExtensionBundle.
          initProps();
          log("UI Properties:  " + uiProperties);
          initTime();

          log("Using timezone " + timezone.getDisplayName() + " and locale " + locale);
          // Calendar numbers days 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the day
          // names; for example, Monday is 2, which becomes index 1 and prints "Mon".
          log("First day of week is " + toDebugDayString(calendar.getFirstDayOfWeek() - 1));
          log("Time is now " + getDisplayDateTime(calendar.getTime().getTime(), timezone));

          // Runs after initTime because the bundles are chosen by locale.
          initResources();
          log("Using resource extension file " + getExtensionBundle());
          // Called for its side effect of caching version, which the next line logs.
          getVersion();  
          log("Software version " + version);
      }

      /**
       * ResourceBundle.getBundle throws MissingResourceException when no bundle matches, and the
       * casts expect properties-file bundles. The extension is loaded with the same locale as the
       * base.
       */
      private void initResources()
      {
    	  String extension = getExtensionBundle();
    	  resources = (PropertyResourceBundle) ResourceBundle.getBundle("com.welmelix.quabevik.resources.Resources", locale);
    	  if (extension != null)
    	  {
    	      resourceExtension = (PropertyResourceBundle) ResourceBundle.getBundle(extension, locale);
    	  }
      }
      
      private String getExtensionBundle()
      {
    	  String bundle = getUIProperty(UI_PROPERTY_EXTENSION_BUNDLE);
    	  // For example, ResourceBundle=Custom yields com.welmelix.quabevik.resources.Custom; when
    	  // the property is absent, no extension is loaded.
    	  return bundle == null ? null : "com.welmelix.quabevik.resources." + bundle;
      }

      /**
       * For example, with -Ddev.dir=/work/qv both roots derive from it: install /work/qv, user
       * /work/qv/QuabeVik. Without it, install is the working directory and user is the home
       * directory's QuabeVik folder.
       */
      private void initFileSystem()
      {
          String rdir = System.getProperty(JVM_PROPERTY_DIRECTORY);
          String udir = rdir;
          if (rdir == null)
          {
              rdir = prop("user.dir");
              udir = prop("user.home");
          }

          quabevikDir = new File(rdir);
          quabevikDir.mkdirs();

          userDir = new File(new File(udir), "QuabeVik");
          userDir.mkdirs();

          // help and bin sit under the install root, the rest under the user root. mkdirs leaves
          // existing directories alone.
          getHelpDir().mkdirs();
          getEtcDir().mkdirs();
          getBinDir().mkdirs();
          getDbDir().mkdirs();
          getPropsDir().mkdirs();
          getLibrariesDir().mkdirs();
          getExportDir().mkdirs();
          getTmpDir().mkdirs();
          
          // Runs after tmp is created, so the listing has a directory to read.
          cleanTemp();
      }
      
      private void cleanTemp()
      {
    	   // Only top-level entries are removed, and File.delete leaves a non-empty directory in
    	   // place.
    	   File[] tmpFiles = getTmpDir().listFiles();
    	   for(int i=0; i<tmpFiles.length; i++)
    	   {
    		   tmpFiles[i].delete();
    	   }
      }
      
      /**
       * Enables logging to a directory when installed on the
       * user's system.
       */
      private void initLogging()
      {
          // Checks the same key as JVM_PROPERTY_DIRECTORY.
          if(System.getProperty("dev.dir") == null)
          {
              initFileLogging();  // Installed: log to a file
          }
          else
          {
              initConsoleLogging();  // Running in development environment
          }
      }

      /**
       * Keeps whatever handlers the root already has and only swaps the formatter of the first
       * one.
       */
      private void initConsoleLogging()
      {
          Handler[] handlers = _logger.getHandlers();
          if (handlers.length > 0)
          {
              handlers[0].setFormatter(new LogFormatter());
          }
          // Records below INFO are then dropped for loggers that inherit the root level, while
          // log() output at INFO passes.
          _logger.setLevel(Level.INFO);
      }

      private void initFileLogging()
      {
          Handler[] handlers = _logger.getHandlers();
          // Removes the console handler so an installed run writes only to the log file.
          if (handlers[0] != null && handlers[0] instanceof ConsoleHandler)
          {
              _logger.removeHandler(handlers[0]);
          }

          // FileHandler does not create missing directories, and this runs before initFileSystem
          // makes the user directory.
          new File(prop("user.home"), "QuabeVik").mkdirs();  // the log goes there from the first run on
          try
          {
              // %h is the user's home and %g the generation number, so logs rotate between
              // output0.log and output1.log at 2,000,000 bytes each, appending across runs.
              FileHandler handler = new FileHandler("%h/QuabeVik/output%g.log", 2000000, 2, true);
              handler.setFormatter(new LogFormatter());
              _logger.addHandler(handler);
          }
          catch (IOException e)
          {
          }
      }

      // -----------------------------------------------------------------------------------------------------------------------
      // Static Methods

      /**
       * Prints normal messages to the environment's
       * runtime or redirects them to a log file.
       *
       * @param msg  the message to log
       */
      public static void log(String msg)
      {
          _logger.info(msg);
      }

      /**
       * Prints runtime exceptions and stack traces
       * to the environment's runtime or redirects
       * them to a log file.
       *
       * @param t  the exception
       */
      public static void logStackTrace(Throwable t)
      {
          // Delegates with a fixed message, at SEVERE level.
          logStackTrace(t,"An exception ocurred");
      }

      /**
       * Prints runtime exceptions and stack traces
       * to the environment's runtime or redirects
       * them to a log file.
       *
       * @param t    the exception
       * @param msg  the error message
       */
      public static void logStackTrace(Throwable t, String msg)
      {
          // The throwable travels with the log record, so handlers and their formatter receive it
          // along with the message.
          _logger.log(Level.SEVERE,msg,t);
      }

      /**
       * Prints a stack trace if desired for debugging.
       */
      public static void logStackTrace()
      {
		      // A fresh exception captures the current call stack; it is logged, not thrown.
		      Exception e = new Exception();
		      logStackTrace(e,"Forced Trace");
      }

      /**
       * Returns the corresponding property value defined
       * in the JVM.
       *
       * @param key  The property to find
       * @return  the property value, if found
       */
      public static String prop(String key)
      {
          // Returns null when the property is not set.
          return System.getProperty(key);
      }

      public static Resources getInstance()
      {
          return _instance;
      }

      /**
       * Changes which class resolves relative names for all later getResource and
       * getResourceAsStream calls.
       */
      public static void setReference(Object ref)
      {
	  _reference = ref;
      }

    public static Object getReference()
    {
	return _reference;
    }

    public static boolean isMac()
    {
        // Detection rests solely on whether the mrj.version system property exists.
        return System.getProperty("mrj.version") != null;
    }

    public static boolean isJava15()
    {
    	// Simple prefix test: "1.5.0_22" gives true, "1.6.0" false.
    	return System.getProperty("java.version").startsWith("1.5");
    }

      /**
       * @return  the calendar associated with the user's locale and timezone.
       */
      public Calendar getCalendar()
      {
          return calendar;
      }

      /**
       * @return  the user locale
       */
      public Locale getLocale()
      {
          return locale;
      }

      /**
       * @return  the user timezone
       */
      public TimeZone getTimeZone()
      {
          return timezone;
      }

      /**
       * @return  the collator for the user's locale
       */
      public Collator getCollator()
      {
          // Builds a new Collator on each call, using the user locale.
          return Collator.getInstance(locale);
      }

      /**
       * @param time      the time in milliseconds
       * @param timeZone  the timezone string
       * @return          a medium date string
       */
      public String getDisplayDate(long time, String timeZone)
      {
          // A null zone name means the JVM default zone, not the user's configured timezone;
          // TimeZone.getTimeZone maps unknown IDs to GMT.
          TimeZone tz = timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
          return getDisplayDate(time, tz);
      }

     /**
       * @param time      the time in milliseconds
       * @param timeZone  the timezone
       * @return          a medium date string
       */
      public String getDisplayDate(long time, TimeZone timeZone)
      {
          // A new formatter is built on each call, so no DateFormat instance is shared between
          // callers.
          DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
          dateFormat.setTimeZone(timeZone);
          return dateFormat.format(new Date(time));
      }

      /**
       * @param time      the time in milliseconds
       * @param timeZone  the timezone string
       * @return          a short time string
       */
      public String getDisplayTime(long time, String timeZone)
      {
          TimeZone tz = timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
          return getDisplayTime(time, tz);
      }

      /**
       * @param time      the time in milliseconds
       * @param timeZone  the timezone
       * @return          a short time string
       */
      public String getDisplayTime(long time, TimeZone timeZone)
      {
          DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
          dateFormat.setTimeZone(timeZone);
          return dateFormat.format(new Date(time));
      }

      /**
       * @param time      the time in milliseconds
       * @param timeZone  the timezone string
       * @return          the medium date and short time string
       */
      public String getDisplayDateTime(long time, String timeZone)
      {
          // Unlike the other String overloads, the ID goes straight to TimeZone.getTimeZone, with
          // no default-zone branch.
          return getDisplayDateTime(time, TimeZone.getTimeZone(timeZone));
      }

      /**
       * @param time      the time in milliseconds
       * @param timeZone  the timezone
       * @return          the medium date and short time string
       */
      public String getDisplayDateTime(long time, TimeZone timeZone)
      {
          // Medium date with short time, both in the user locale but in the zone given by the
          // caller.
          DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT, locale);
          dateFormat.setTimeZone(timeZone);
          return dateFormat.format(new Date(time));
      }


      // -----------------------------------------------------------------------------------------------------------------------
      // Quabevik Directories

      public PropertyResourceBundle getBundle()
      {
          return resources;
      }

      public File getQuabevikDir()
      {
          return quabevikDir;
      }

      public File getUserDir()
      {
          return userDir;
      }

      public File getQuabevikExe()
      {
          // Builds the path only; nothing checks that the file exists.
          return new File(quabevikDir,"QuabeVik.exe");
      }

      public File getHelpDir()
      {
          return new File(quabevikDir, "help");
      }

      public File getBinDir()
      {
          return new File(quabevikDir, "bin");
      }

      public File getDbDir()
      {
          return new File(userDir, "db");
      }

      public File getDbFile()
      {
          return new File(getDbDir(),"quabevik.dat");
      }

      public File getEtcDir()
      {
          return new File(userDir, "etc");
      }

      public File getPropsDir()
      {
          return new File(userDir, "props");
      }

      public File getLibrariesDir()
      {
          return new File(userDir, "libraries");
      }

      public File getExportDir()
      {
          return new File(userDir, "export");
      }

      public File getTmpDir()
      {
          return new File(userDir, "tmp");
      }

      /**
       * Picks the bundle key by the UseBetaUpdates flag. A missing entry returns the key text
       * itself, since getString is called without nullsOK.
       */
      public String getVersionFile()
      {
    	  if (isSet(UI_PROPERTY_USE_BETA_UPDATES))
          {
              return getString("Resource.Releases.BetaVersionArchive");
          }
    	  return getString("Resource.Releases.VersionArchive");
      }
      
      // -----------------------------------------------------------------------------------------------------------------------
      // Resources and versions

      public String getString(String key)
      {
          return getString(key, false);
      }

      /**
       * The extension bundle is consulted first, then the base bundle. For a key in neither, such
       * as "Foo.Bar", the result is "Foo.Bar", or null when nullsOK is true.
       */
      public String getString(String key, boolean nullsOK)
      {
    	  String val = getExtensionString(key);
    	  if (val == null)
    	  {
    		  try
    		  {
    			  return resources.getString(key);
    		  }
    		  catch (MissingResourceException e)
    		  {
    		      return nullsOK ? null : key;
    		  }
    	  }
          return val;
      }
    
      /**
       * Returns null both when no extension is loaded and when the key is missing, which is what
       * makes getString fall back to the base bundle.
       */
      public String getExtensionString(String key)
      {
    	  if (resourceExtension != null)
    	  {
    		  try
    		  {
    			  return resourceExtension.getString(key);
    		  }
    		  catch (MissingResourceException e)
    		  {
    		  }
    	  }
          return null;
      }
      
      public static URL getResource(String name)
      {
          // Resolved through the class of the current reference object, relative to that class's
          // package for names without a leading slash.
          return _reference.getClass().getResource(name);
      }

      public static InputStream getResourceAsStream(String name)
      {
          return _reference.getClass().getResourceAsStream(name);
      }

      /**
       * Cached after the first call; when the version key is absent, the result is "0.0.0".
       */
      public String getVersion()
      {
          if (version == null)
          {
              Properties p = new Properties();
              try
              {
                p.load(getResourceAsStream("resources/version.properties"));
              }
              catch(IOException e)
              {}

              String v = p.getProperty(VERSION_FILE_PROPERTY_GUI_VERSION);
		          version = v == null ? "0.0.0" : v;
          }
          return version;
      }

      /**
       * A props/installed.properties written by newFirmwareInstalled wins over the bundled
       * resource. While the value stays null, each call tries again.
       */
      public String getFirmwareVersion()
      {
          if (firmwareVersion == null)
          {
              try
              {
                File f = new File(getPropsDir(),"installed.properties");
                if (f.exists())
                {
                    InputStream in = new FileInputStream(f);
          				  Properties p = new Properties();
          				  p.load(in);
          				  in.close();
          				  firmwareVersion = p.getProperty("firmwareVersion");
                }
                else
                {
          				  Properties p = new Properties();
          				  p.load(getResourceAsStream("resources/version.properties"));
          				  firmwareVersion = p.getProperty("firmwareVersion");
          			}
              }
              catch(IOException e)
              {}
          }
          return firmwareVersion;
      }

      /**
       * The cache changes only after the file has been written and closed, so an IOException
       * leaves the previous value in place.
       */
      public void newFirmwareInstalled(String version)
      {
          try
          {
            File f = new File(getPropsDir(),"installed.properties");
            OutputStream out = new FileOutputStream(f);
            Properties p = new Properties();
            p.setProperty("firmwareVersion", version);
            p.store(out, "Installed Firmware");
            out.flush();
            out.close();
            firmwareVersion = version;
          }
          catch(IOException e)
          {}
      }

      public String getGuiVersionProperty(String key)
      {
          return getGuiVersionProperties().getProperty(key);
      }

      public String getGuiVersionProperty(String key, String defaultVal)
      {
    	  String val = getGuiVersionProperty(key);
          return val == null ? defaultVal : val;
      }
    
      /**
       * The empty Properties is assigned before reading, so a missing or unreadable
       * etc/guiVersion.txt is cached as empty and never retried.
       */
      public Properties getGuiVersionProperties()
      {
          if (guiVersionProperties == null)
          {
        	  guiVersionProperties = new Properties();
              try
              {
                  File f = new File(getEtcDir(),"guiVersion.txt");
                  InputStream in = new FileInputStream(f);

                  guiVersionProperties.load(in);
                  in.close();
              }
              catch(IOException e)
              {}
          }
          return guiVersionProperties;
      }

      public String getRbVersionProperty(String key)
      {
          return getRbVersionProperties().getProperty(key);
      }

      public String getRbVersionProperty(String key, String defaultVal)
      {
    	  String val = getRbVersionProperty(key);
          return val == null ? defaultVal : val;
      }
    
      public Properties getRbVersionProperties()
      {
          if (rbVersionProperties == null)
          {
        	  rbVersionProperties = new Properties();
              try
              {
                  File f = new File(getEtcDir(),"guiVersion.txt");
                  InputStream in = new FileInputStream(f);

                  rbVersionProperties.load(in);
                  in.close();
              }
              catch(IOException e)
              {}
          }
          return rbVersionProperties;
      }
      
      /**
       * For example, if the key's string is "Pkg", the Version built from guiVersion.txt's version
       * entry reports 2, 3 and 4, and extension is "zip", the result is "Pkg_2_3_4.zip".
       */
      public String getFullPackageName(String key, String extension)
      {
    	  Version v = new Version(getGuiVersionProperty(VERSION_FILE_PROPERTY_GUI_VERSION));
    	  String packageName = getString(key) + "_" + 
                               v.getMajor() + "_" + v.getMinor() + "_" + v.getPatch() + "." + extension;
    	  return packageName;
      }

      // -----------------------------------------------------------------------------------------------------------------------
      // UI Properties

      public boolean eraseOnUpload()
      {
          // Defaults to true: only the text "false", in any case, turns erasing off, so "no" still
          // gives true. The JVM property is checked before the UI property.
          String erase = System.getProperty(JVM_PROPERTY_ERASE);
          if (erase == null)
          {
        	  erase = uiProperties.getProperty(UI_PROPERTY_ERASE);
          }
          return erase == null || ! erase.equalsIgnoreCase("false");
      }

      public boolean breakOnClick()
      {
          // Reads only ui.properties, unlike getUIProperty, so a -D option has no effect here. It
          // is true only for "true", in any case.
          String breakonclick = uiProperties.getProperty(UI_PROPERTY_BREAKONCLICK);
          return breakonclick != null && breakonclick.equalsIgnoreCase("true");
      }

      public boolean isBWPiEnabled()
      {
    	  return isSet(UI_PROPERTY_BWPI_ENABLED);
      }
      
      public int getIntProperty(String key)
      {
          return getIntProperty(key, 0);
      }

      /**
       * Integer.parseInt throws NumberFormatException for null as well as for bad text, so a
       * missing key or a value like "12 " with a trailing space both give defaultVal.
       */
      public int getIntProperty(String key, int defaultVal)
      {
    	  String val = getUIProperty(key);
          try
          {
        	  return Integer.parseInt(val);
          }
          catch (NumberFormatException e)
          {
        	  return defaultVal;
          }
      }

      /**
       * Anything but "true", in any case, including a missing key, counts as false.
       */
      public boolean isSet(String key)
      {
          String val = getUIProperty(key);
          if (val != null && val.equalsIgnoreCase("true"))
          {
        	  return true;
          }
          return false;
      }
      
      /**
       * Three-way result: "true" or "false", in any case, decide it, and any other value or
       * absence yields defaultVal.
       */
      public boolean isSet(String key, boolean defaultVal)
      {
          String val = getUIProperty(key);
          if (val != null && val.equalsIgnoreCase("true"))
          {
        	  return true;
          }
          if (val != null && val.equalsIgnoreCase("false"))
          {
        	  return false;
          }
          return defaultVal;
      }
      
      public String getUIProperty(String key)
      {
          // System properties take priority, so a UI key shares its name space with JVM
          // properties.
          String val = System.getProperty(key);
          if (val == null)
          {
        	  val = uiProperties.getProperty(key);
          }
          return val;
      }
      
      public String getUIProperty(String key, String defaultVal)
      {
    	  String val = getUIProperty(key);
          return val == null ? defaultVal : val;
      }
      
      public void setUIProperty(String key, String val)
      {
    	  setUIProperty(key, val, true);
      }
      
      /**
       * A null value removes the key. With save set, the whole property set is rewritten to
       * props/ui.properties, and a write failure is only logged, so the in-memory change remains.
       */
      public void setUIProperty(String key, String val, boolean save)
      {
          if (val == null)
          {
        	  uiProperties.remove(key);
          }
          else
          {
        	  uiProperties.setProperty(key, val);
          }
          if (save)
          {
	          try
	          {
	            File f = new File(getPropsDir(),"ui.properties");
	            OutputStream out = new FileOutputStream(f);
	            uiProperties.store(out, "UI Properties");
	            out.flush();
	            out.close();
	          }
	          catch(IOException e)
	          {
	        	  logStackTrace(e);
	          }
          }
      }
      
      /**
       * Expects an index from 0 to 6; anything outside it is caught and returned as the number
       * itself, for example 7 gives "7".
       */
      protected String toDebugDayString(int d)
      {
          try
          {
		      String[] days = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
              return days[d];
          }
          catch (Exception e)
          {
              return String.valueOf(d);
          }
      }

      /**
       * uiProperties is assigned before any file I/O, so lookups still find an empty set even when
       * reading or creating the file fails.
       */
      protected void initProps()
      {
          try
          {
            File f = new File(getPropsDir(), "ui.properties");
            if (f.exists())
            {
              uiProperties = new Properties();
              InputStream in = new FileInputStream(f);
              log("Reading " + f);
              uiProperties.load(in);
              in.close();
            }
            else
            {
              // A missing file is created as an empty property set with a header, so the next run
              // takes the reading branch.
              uiProperties = new Properties();
              OutputStream out = new FileOutputStream(f);
              log("Creating " + f);
              uiProperties.store(out, "UI Settings");
              out.close();
            }
          }
          catch(IOException e)
          {}
      }
      
      protected void initTime()
      {
          String localeString = System.getProperty(JVM_PROPERTY_LOCALE);

          if (localeString == null)
          {
        	  localeString = uiProperties.getProperty(UI_PROPERTY_LOCALE);
          }
          if (localeString == null)
          {
              locale = Locale.getDefault();
          }
          else
          {
              // The text splits at the first underscore: "en_US" becomes language en and country
              // US, while "fr" becomes language fr alone.
              int i = localeString.indexOf("_");
              if (i == -1)
              {
                  locale = new Locale(localeString);
              }
              else
              {
                  locale = new Locale(localeString.substring(0, i), localeString.substring(i + 1));
              }
          }

          String tzString = System.getProperty(JVM_PROPERTY_TIMEZONE);
          if (tzString == null)
          {
        	  tzString = uiProperties.getProperty(UI_PROPERTY_TIMEZONE);
          }
          if (tzString == null)
          {
              timezone = TimeZone.getDefault();
          }
          else
          {
              // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
              timezone = TimeZone.getTimeZone(tzString);
          }

          // The locale decides the calendar's first day of the week and the timezone its field
          // values; getCalendar hands out this single shared instance.
          calendar = new GregorianCalendar(timezone, locale);
      }
}
