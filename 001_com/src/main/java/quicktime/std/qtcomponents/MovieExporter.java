/*
 * Wraps a movie export component whose native calls each return a status that
 * StdQTException.checkError turns into an exception. Both constructors make the component and then
 * install a progress dispatcher. The to* methods export a movie, or one track of it, to a file, a
 * handle or a data reference, and the other methods read or set export settings. The dispatcher in
 * progUPP is shared state: export and validate calls record the current movie on it,
 * setProgressProc replaces it, and _dispose detaches it from the component first. Some native
 * calls are wrapped in QTNative.globalsLock.
 */
package quicktime.std.qtcomponents;

import com.apple.mrj.macos.carbon.CarbonAccess;
import com.apple.mrj.macos.carbon.CarbonEventClient;

import java.security.AccessController;
import java.security.PrivilegedAction;

import quicktime.QTException;
import quicktime.QTNullPointerException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.jdirect.QTNative;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.SampleDescription;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

public final class MovieExporter extends Component implements QuickTimeLib
{
  /**
   * Non-null after either constructor, because setProgressProc always assigns it; _dispose sets it
   * back to null.
   */
  private QTCompDispatcher progUPP;

    static {
        // doPrivileged runs the linking with this class's permissions whatever the caller holds,
        // and the static field keeps the returned linker object referenced.
        linkage = AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                // The Class object is looked up only once and cached in movieExporterClass.
                return QTNative.linkNativeMethods((movieExporterClass == null ? (movieExporterClass = classForName("quicktime.std.qtcomponents.MovieExporter")) : movieExporterClass));
            }
        });
    }

    public MovieExporter(int theComp) throws QTException
  {
    // Passing null installs the default dispatcher, built around this exporter.
    super(1936746868, theComp);
    setProgressProc(null);
  }

  public MovieExporter(ComponentIdentifier def) throws QTException
  {
    super(def, 1936746868);
    setProgressProc(null);
  }

  public void setProgressProc(MovieProgress progFunc) throws StdQTException
  {
    int flags=0;

    // The old dispatcher's closure is cleaned up now, because after the field is reassigned
    // nothing here refers to it.
    if(progUPP!=null) progUPP.cleanupMethodClosure();
    // With no progress function given, the dispatcher is built around this exporter instead.
    if (progFunc!=null) progUPP = new QTCompDispatcher(progFunc);
    else                progUPP = new QTCompDispatcher(this);

    synchronized(QTNative.globalsLock) {
      // The refCon is always 0. The status is checked after the block, so the lock covers only the
      // native call.
      flags=MovieExportSetProgressProc(_ID(), progUPP.ID(), 0);
    }
    StdQTException.checkError(flags);
  }

  public void toFile(QTFile qtFile, Movie theCurrentMov, Track tr,int start,int duration) throws QTException
  {
    int flags = 0;
    // The movie is recorded on the dispatcher before the native export runs.
    if(progUPP!=null) progUPP.theCurrentMov = theCurrentMov;
    synchronized(QTNative.globalsLock) {
      flags=MovieExportToFile(_ID(),qtFile.getFSSpec(true,512),QTObject.ID(theCurrentMov), QTObject.ID(tr), start, duration);
    }
    StdQTException.checkError(flags);
  }

  public QTHandle toHandle(Movie theCurrentMov, Track tr, int startTime, int duration) throws QTException
  {
    if(progUPP!=null) progUPP.theCurrentMov = theCurrentMov;
    // The native call fills this empty handle. If checkError throws, the handle is never returned.
    QTHandle qth=new QTHandle();
    StdQTException.checkError(MovieExportToHandle(_ID(), QTObject.ID(qth), QTObject.ID(theCurrentMov), QTObject.ID(tr),startTime,duration));
    return qth;
  }


  public void toDataRef(DataRef dr, Movie theCurrentMov, Track tr, int startTime, int duration)
    throws StdQTException
  {
    if(progUPP!=null) progUPP.theCurrentMov = theCurrentMov;
    // The native call gets both the reference's ID and its type.
    StdQTException.checkError(MovieExportToDataRef(_ID(),QTObject.ID(dr), dr.getType(), QTObject.ID(theCurrentMov), QTObject.ID(tr), startTime,duration));
  }

  public int getAuxiliaryData(QTHandle qth) throws StdQTException
  {
    // Used as an out parameter: the native call writes its result into element 0.
    int[] outDataHandle = new int[1];
    StdQTException.checkError(MovieExportGetAuxiliaryData(_ID(), QTObject.ID(qth), outDataHandle));
    return outDataHandle[0];
  }

  public void setSampleDescription(SampleDescription desc, int mediaType) throws StdQTException
  {
    StdQTException.checkError(MovieExportSetSampleDescription(_ID(), QTObject.ID(desc), mediaType));
  }

  /** Presents a modal dialog box that allows the user to make export settings.
      After the user clicks OK, the new settings can be examined (and perhaps changed)
      via the MovieExporter's getExportSettingsFromAtomContainer() and setExportSettingsFromAtomContainer() methods.

      @param f_theMovie           Movie being exported
      @param f_onlyThisTrack      Track being exported
      @param f_startTime          Start time of export process
      @param f_duration           Duration of export process
      @return true if the user canceled the dialog
  */
  public boolean doUserDialog(final Movie f_theMovie,final Track f_onlyThisTrack,
          final int f_startTime,final int f_duration) throws StdQTException
  {
    // _ID() is read on the calling thread. The anonymous client can capture only final locals, and
    // canceled is shared with it as the output.
    final int f_i=_ID();
    final byte[] canceled = new byte[1];
    // On systems other than code 4, the dialog runs directly on the calling thread while the
    // global lock is held.
    if (!QTSession.isCurrentOS(4)) {
      synchronized(QTNative.globalsLock) {
        StdQTException.checkError(MovieExportDoUserDialog(_ID(),QTObject.ID(f_theMovie),QTObject.ID(f_onlyThisTrack),
                                                          f_startTime,f_duration,canceled));
      }
    }
    else
    {
      // the dialog is run from the Carbon event thread
      StdQTException.checkError((
                                    (Integer) CarbonAccess.invokeCarbonEventClient(new CarbonEventClient()
      {
        @Override
        public Object invoke()
        {
          // The status is boxed as an Integer so that invokeCarbonEventClient can return it, and
          // the caller casts it back for checkError.
          int r=0;
          synchronized(QTNative.globalsLock)
          {
            r = MovieExportDoUserDialog(f_i,QTObject.ID(f_theMovie),QTObject.ID(f_onlyThisTrack),f_startTime,f_duration,canceled);
          }
          return new Integer(r);
        }
      }
      )));
    }
    // Any nonzero byte means the user canceled, so the method returns true.
    return canceled[0] != 0;
  }

  public int getCreatorType() throws StdQTException
  {
    int[] type = new int[1];
    StdQTException.checkError(MovieExportGetCreatorType(_ID(), type));
    return type[0];
  }

  public boolean validate(Movie theCurrentMov, Track tr) throws StdQTException
  {
    if(progUPP!=null) progUPP.theCurrentMov = theCurrentMov;
    // The byte is preset to 0 so that the result reads false unless the native call writes a
    // nonzero value.
    byte[] valid = new byte[1];
    valid[0] = 0;
    StdQTException.checkError(MovieExportValidate(_ID(),QTObject.ID(theCurrentMov),QTObject.ID(tr),valid));
    return valid[0]!=0;
  }

  public AtomContainer getExportSettingsFromAtomContainer() throws StdQTException
  {
    // AtomContainer.fromMovieExporter builds the settings container from this exporter.
    return AtomContainer.fromMovieExporter(this);
  }

  public void setExportSettingsFromAtomContainer(AtomContainer  moviesettings) throws StdQTException
  {
    StdQTException.checkError(MovieExportSetSettingsFromAtomContainer(_ID(), QTObject.ID(moviesettings)));
  }

  public final int getExportFileNameExtension() throws StdQTException
  {
    int[] ext = new int[1];
    StdQTException.checkError(MovieExportGetFileNameExtension(_ID(), ext));
    return ext[0];
  }

  public final String getExportShortFileTypeString() throws StdQTException
  {
    // A Pascal string holds a length byte and up to 255 characters, so 256 bytes always fit it.
    // PString2String decodes it starting at offset 0.
    byte[] typeName = new byte[256];
    StdQTException.checkError(MovieExportGetShortFileTypeString(_ID(), typeName));
    return QTUtils.PString2String(typeName, 0);
  }

  public final int getExportSourceMediaType() throws StdQTException
  {
    int[] t = new int[1];
    StdQTException.checkError(MovieExportGetSourceMediaType(_ID(), t));
    return t[0];
  }

  /**
   * The native progress proc is cleared by passing 0 before the closure is cleaned up, so the
   * component drops its reference to the dispatcher first.
   */
  protected void _dispose() throws QTException
  {
    try {
      synchronized(QTNative.globalsLock) { MovieExportSetProgressProc(_ID(), 0, 0); }
    }
    catch(QTNullPointerException e) { /* expect this*/ }

    if(progUPP!=null) progUPP.cleanupMethodClosure();
    progUPP = null;
  }

  /* native methods */

  private static native int MovieExportToHandle(int id, int dataH, int theMovie, int onlyThisTrack, int startTime, int duration);

  private static native int MovieExportToDataRef(int id, int dr, int drType, int theMovie, int onlyThisTrack, int startTime, int duration);

  private static native int MovieExportGetAuxiliaryData(int id, int dataHandle, int[] outDataHandle);

  private static native int MovieExportSetProgressProc(int id, int upp, int refCon);

  private static native int MovieExportSetSampleDescription(int id, int desc, int mediaType);

  private static native int MovieExportDoUserDialog(int id, int theMovie, int onlyThisTrack, int startTime, int duration, byte[] canceled);

  private static native int MovieExportGetCreatorType(int id, int[] type);

  private static native int MovieExportValidate(int id, int theMovie, int onlyThisTrack,byte[] valid);

  private static native int MovieExportSetSettingsFromAtomContainer(int id, int settings);

  private static native int MovieExportGetFileNameExtension(int id, int[] extension);

  private static native int MovieExportGetShortFileTypeString(int id, byte[] fileTypeName);

  private static native int MovieExportGetSourceMediaType(int id, int[] mediaType);

  private static native int MovieExportToFile(int id, byte[] qtFile, int theMovie, int onlyThisTrack, int startTime, int duration);

    /**
     * Filled the first time the static initializer runs.
     */
    static Class movieExporterClass;
    private static Object linkage;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            // The checked exception is rethrown as an Error, which the anonymous run() can throw
            // without declaring it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
