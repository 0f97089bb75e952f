/*
 * Encodes audio by running an external encoder executable as a child process. encode routes by
 * input name: WAV files are first checked by LameUtil.checkWav and then run with mono,
 * high-quality, 64 kbit/s constant bitrate options. Other files are run as raw samples with the
 * same options, plus a byte-swap flag when reverseBits is set. execute starts the command, drains
 * its output and error streams on two threads, and returns the exit code.
 */
package com.welmelix.lame;

import com.welmelix.quabevik.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LameExecutableEncoder implements LameEncoder {
  
  protected String path;

  protected boolean reverseBits;

  /**
   * @param path Full path to lame executable (e.g. /usr/bin/lame)
   * @param reverseBits true if endianess needs to be reversed (e.g. bytes must be swapped)
   */
  public LameExecutableEncoder(String path, boolean reverseBits) {
    this.path = path;
    this.reverseBits = reverseBits;
  }
  
  public void encode(File in, File out) throws IOException {
    encode(in, out, null);
  }
  
  public void encode(File in, File out, LameListener listener) throws IOException {
    if (in.getName().endsWith(".wav")) {
      this.encodeWav(in, out, listener);
    }
    else {
      this.encodeRaw(in, out, listener);
    }
  }
  
  public void encodeWav(File in, File out, LameListener listener)
      throws IOException {
    LameUtil.checkWav(in, listener);
    String[] cmd = {path, "-m", "m", "-h", "-b", "64", "--cbr", in.getPath(),
                    out.getPath()};
    execute(cmd);
  }
  
  public void encodeRaw(File in, File out, LameListener listener) throws IOException {
    String options;
    if (reverseBits) {
      options = "-r -x -m m -h -b 64 --cbr";
    }
    else {
      options = "-r -m m -h -b 64 --cbr";
    }
    // Splitting on single spaces gives one argument per option; the executable path goes first and
    // the input and output paths last, each as a single argument even when it contains spaces.
    List cmd = new ArrayList(Arrays.asList(options.split(" ")));
    cmd.add(0, path);
    cmd.add(in.getPath());
    cmd.add(out.getPath());
    execute((String[]) cmd.toArray(new String[0]));
  }

  /**
   * Returns the process exit code, or -1 if the calling thread is interrupted while waiting;
   * encodeWav and encodeRaw do not read the result.
   */
  public static int execute(String[] cmd) throws IOException {
    try {
      Process p = Runtime.getRuntime().exec(cmd);
      final InputStream out = p.getInputStream();
      final InputStream err = p.getErrorStream();
      // drain both streams so the process cannot block on full pipes
      Thread t1 = new Thread(new Runnable() {
        public void run() {
          IOUtil.readFullyAsString(out);
        }
      });
      Thread t2 = new Thread(new Runnable() {
        public void run() {
          IOUtil.readFullyAsString(err);
        }
      });
      t1.start();
      t2.start();
      t1.join();
      t2.join();
      int rc = p.waitFor();
      return rc;
    }
    catch (InterruptedException e) {
      return -1;
    }
  }
}
