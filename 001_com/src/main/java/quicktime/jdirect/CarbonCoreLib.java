package quicktime.jdirect;

/**
 *  <br>(<b>For internal use only</b>)
 */
public interface CarbonCoreLib extends SharedLibrary {
    /**
      * <b>For internal use only!</b>
      * Triggers loading of the platform library when this interface is initialized.
      */
  Object libraryInstance = QTNative.loadPL();

    /** <b>For internal use only!</b>*/
    String JDirect_MacOSX = "/System/Library/Frameworks/CoreServices.framework/Versions/A/CoreServices"; //$NON-NLS-1$
}
