/*
 * Holds process-wide encoder settings and hands out encoders built from them. init stores the
 * type, path and byte-order flag and, for DLL, loads the native library at once. getEncoder then
 * builds a native encoder or an executable one using the stored path.
 */
package com.welmelix.lame;

import java.io.File;
import java.io.IOException;

public class LameEncoderFactory {
  
  public static final int EXEC = 0;
  public static final int DLL = 1;

  protected static int type = EXEC;
  protected static String path = null;
  protected static boolean reverseBits = false;
  
  /**
   * 
   * @param _type type of encoder
   * @param _path path to executable or dll location
   */
  public static void init(int _type, String _path, boolean _reverseBits) throws IOException {
    type = _type;
    path = _path;
    reverseBits = _reverseBits;
    if (type == DLL) {
      LameDllEncoder.load(new File(path));
    }
  }
  
  public static void setPath(String _path) {
    path = _path;
  }
  
  /**
   * Any type other than DLL yields the executable encoder.
   */
  public static LameEncoder getEncoder() {
    if (type == DLL) {
      return new LameDllEncoder();
    }
    return new LameExecutableEncoder(path, reverseBits);
  }

}
