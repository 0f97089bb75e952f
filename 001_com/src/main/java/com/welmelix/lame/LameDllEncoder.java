/*
 * Encodes 16-bit PCM audio files to MP3 through native methods backed by a JNI library. The static
 * load must run first: it loads the JNI library once per class and hands the encoder library path
 * to opendll. Each encode call picks WAV or raw handling by file extension, and both feed
 * encodeStream. encodeStream opens a native stream at 64 kbit/s constant bitrate and quality 5,
 * turns fixed-size blocks of little-endian bytes into shorts, writes each encoded chunk, and then
 * flushes the tail through close.
 */
package com.welmelix.lame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LameDllEncoder implements LameEncoder {
  private native int close(byte[] bo) throws LameException;

  private native int encode(short[] bi, byte[] bo) throws LameException;

  private native void openstream(int bitrate, boolean cbr, int quality) throws LameException;

  /**
   * Set only after both System.load and opendll succeed, so a failed load is tried again on the
   * next call.
   */
  private static boolean loadedDll = false;

  private volatile int stream;

  /**
   * Samples per encode call; sizes the short buffer and, doubled, the byte read buffer.
   */
  private volatile int insize;

  private volatile int outsize;

  private static int dll = 0;
  
  private static native void opendll(String lamePath) throws LameException;
  
  public static void load(File dir) throws IOException {
    if (!loadedDll) {
      File library = null;
      File lameLibrary = null;
      String os = System.getProperty("os.name");
      System.out.println(os);
      if (os.startsWith("Windows")) {
        library = new File(dir, "lamejni.dll");
        lameLibrary = new File(dir, "lame_enc.dll");
      }
      else if (os.startsWith("Mac")) {
        
      }
      else {
        // Any OS name not starting with Windows or Mac throws UnsatisfiedLinkError, an Error
        // rather than an IOException.
        throw new UnsatisfiedLinkError("unknown operating system");
      }
      System.out.println("Loading " + library.getAbsolutePath());
      try {
        System.load(library.getAbsolutePath());
      }
      catch (UnsatisfiedLinkError e) {
        // Link failures are rethrown as IOException so callers of load handle a single checked
        // type.
        throw new IOException("cannot load jni: " + e.getMessage());
      }
      opendll(lameLibrary.getAbsolutePath());
      loadedDll = true;
    }
  }

  private void encodeStream(FileInputStream fis, FileOutputStream fos) throws IOException {
    openstream(64, true, 5);
    short[] si = new short[insize];
    byte[] bi = new byte[insize * 2];
    byte[] bo = new byte[outsize];
    // Only full blocks of insize*2 bytes are encoded; the loop ends at the first read that returns
    // fewer, including end of file (-1).
    while (fis.read(bi) == insize * 2) {
      // little-endian 16 bit samples
      for (int i = 0; i < insize; i++) {
        // The high byte keeps its sign and the low byte is masked so it is not sign-extended; e.g.
        // bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1.
        short s = (short) ((bi[i * 2 + 1] << 8) | (bi[i * 2] & 0xFF));
        si[i] = s;
      }
      int len = encode(si, bo);
      fos.write(bo, 0, len);
    }
    int len = close(bo);
    fos.write(bo, 0, len);
    // Both streams are closed here, so callers hand their ownership to encodeStream.
    fos.close();
    fis.close();
  }

  public void encodeWav(File in, File out, LameListener listener)
      throws IOException {
    // The format check runs before the output stream is opened, so a rejected file leaves the
    // output untouched.
    LameUtil.checkWav(in, listener);
    FileInputStream fis = new FileInputStream(in);
    FileOutputStream fos = new FileOutputStream(out);
    encodeStream(fis, fos);
  }

  public void encodeRaw(File in, File out, LameListener listener)
      throws IOException {
    // Raw input is not checked; every byte of the file is treated as sample data.
    FileInputStream fis = new FileInputStream(in);
    FileOutputStream fos = new FileOutputStream(out);
    encodeStream(fis, fos);
  }
  
  public void encode(File in, File out) throws IOException {
    encode(in, out, null);
  }
  
  public void encode(File in, File out, LameListener listener) throws IOException {
    // The extension test is case-sensitive, so a name ending in ".WAV" takes the raw path.
    if (in.getName().endsWith(".wav")) {
      this.encodeWav(in, out, listener);
    }
    else {
      this.encodeRaw(in, out, listener);
    }
  }

  public static void main(String[] args) {
    try {
      File dir = new File("/quabevik/vcc/lamejni/Debug");
      load(dir);
      System.out.println(dll);
      LameEncoder enc = new LameDllEncoder();
      enc.encode(new File("\\remembird\\testlarge.wav"),
                 new File("\\remembird\\testlarge.mp3"));
    }
    catch (IOException e) {
      e.printStackTrace();
    }

  }

}
