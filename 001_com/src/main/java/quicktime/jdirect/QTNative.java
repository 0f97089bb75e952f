/*
 * Chooses, by the system code that QTSession.isCurrentOS reports, how native libraries are loaded
 * and how a class's native methods are linked, and supplies the one lock object that native calls
 * synchronize on. Each load method tests codes 2, 1 and 4 in that order. It returns the loader's
 * result, or null where that system loads nothing, and throws UnsatisfiedLinkError for any other
 * code. A class calls linkNativeMethods from its static initializer and keeps the result, as
 * MovieExporter does.
 */
package quicktime.jdirect;

import com.apple.mrj.macos.carbon.CarbonLock;
import com.apple.mrj.macos.toolbox.Toolbox;

import quicktime.QTSession;
import quicktime.internal.jdirect.Linker;

/**
  * <b>For internal use only!</b>  This class is used to load the binaries with native method implementations,
  * and to link the Java classes to their native glue code equivalents.
  */
public final class QTNative{

  /**
   * No instances are made; every member is static.
   */
  private QTNative(){}

  /**
   * Code 2 links in place through JDirectLinker and returns null; code 4 returns a Linker object,
   * the quicktime.internal one when getJavaVersion is at least 0x10004 and the com.apple.mrj one
   * below that.
   */
  public static Object linkNativeMethods(Class c){
    if (QTSession.isCurrentOS(2))
      { JDirectLinker.linkNativeMethods(c); return null; }

    if (QTSession.isCurrentOS(4))

      if (QTSession.getJavaVersion() >= 0x10004) return new Linker(c);

      else                                       return new com.apple.mrj.jdirect.Linker(c);

    // Any other code, including 1, links nothing here and returns null.
    return null;
  }

  static Object loadQT(){
    if (QTSession.isCurrentOS(2)) return JDirectLinker.loadLibrary("QTJavaNative");
    if (QTSession.isCurrentOS(1)) return com.apple.mrj.jdirect.JDirectLinker.loadLibrary("QuickTimeLib");
    if (QTSession.isCurrentOS(4)) return null;
    throw new UnsatisfiedLinkError("Unknown OS");
  }

  /**
   * Unlike the other loaders, code 2 loads nothing here.
   */
  static Object loadQTS(){
    if (QTSession.isCurrentOS(2)) return null;
    if (QTSession.isCurrentOS(1)) return com.apple.mrj.jdirect.JDirectLinker.loadLibrary("QTStreamLib");
    if (QTSession.isCurrentOS(4)) return null;
    throw new UnsatisfiedLinkError("Unknown OS");
  }

  static Object loadIL(){
    // Under code 2 this loads the same library as loadQT.
    if (QTSession.isCurrentOS(2)) return JDirectLinker.loadLibrary("QTJavaNative");
    if (QTSession.isCurrentOS(1)) return com.apple.mrj.jdirect.JDirectLinker.loadLibrary("InterfaceLib");
    if (QTSession.isCurrentOS(4)) return null;
    throw new UnsatisfiedLinkError("Unknown OS");
  }

  static Object loadPL(){
    // Runs when CarbonCoreLib's libraryInstance constant is initialized.
    if (QTSession.isCurrentOS(2)) return JDirectLinker.loadLibrary("QTJava");
    if (QTSession.isCurrentOS(1)) return com.apple.mrj.jdirect.JDirectLinker.loadLibrary("AppleJava");
    if (QTSession.isCurrentOS(4)) return null;
    throw new UnsatisfiedLinkError("Unknown OS");
  }

  static Object loadVR(){
    if (QTSession.isCurrentOS(2)) return JDirectLinker.loadLibrary("QTJava");
    if (QTSession.isCurrentOS(1)) return com.apple.mrj.jdirect.JDirectLinker.loadLibrary("QuickTimeVRLib");
    if (QTSession.isCurrentOS(4)) return null;
    throw new UnsatisfiedLinkError("Unknown OS");
  }

  static Object load3D(){
    if (QTSession.isCurrentOS(2)) return JDirectLinker.loadLibrary("QTJava");
    if (QTSession.isCurrentOS(1)) return com.apple.mrj.jdirect.JDirectLinker.loadLibrary("QuickDraw\u2122 3D");
    if (QTSession.isCurrentOS(4)) return null;
    throw new UnsatisfiedLinkError("Unknown OS");
  }

  static Object loadSL(){
    if (QTSession.isCurrentOS(2)) return JDirectLinker.loadLibrary("QTJava");
    if (QTSession.isCurrentOS(1)) return com.apple.mrj.jdirect.JDirectLinker.loadLibrary("SoundLib");
    if (QTSession.isCurrentOS(4)) return null;
    throw new UnsatisfiedLinkError("Unknown OS");
  }

  /**
   * Fixed once at class initialization, so every block in MovieExporter that synchronizes on it
   * shares one monitor.
   */
  public final static Object globalsLock = _getLock();

  private static Object _lock;

  /**
   * Code 4 with a Java version below 0x10004 uses the CarbonLock instance, and code 1 uses
   * Toolbox.LOCK. Otherwise a new Object is made, and only while _lock is still null.
   */
  private static Object _getLock(){
    if (QTSession.isCurrentOS(4) && QTSession.getJavaVersion() < 0x10004)
      _lock = CarbonLock.getInstance();
    else if (QTSession.isCurrentOS(1))
      _lock = Toolbox.LOCK;
    else
      if (_lock == null) _lock = new Object();
    return _lock;
  }

}
