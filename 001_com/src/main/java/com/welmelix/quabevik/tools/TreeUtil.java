package com.welmelix.quabevik.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 *  Collection of copy methods for manipulating file structures, including support for building 
 *  similar files structures (same paths and directories but one set of files are empty).
 *
 */
public class TreeUtil {

  /**
   * Creates the entire file structure of the root directory (and all recursive subdirectories, if any)
   * in a target directory, but just creates empty files.
   */
  public static void copyStructure(File root, File dest) throws IOException {
    copyStructure(root, dest, null);
  }

  /**
   * Creates the entire file structure of the root directory (and all recursive subdirectories, if any)
   * in a target directory, but just creates empty files. Actually copies file structure for only the
   * files ending with the given extension.
   */
  public static void copyStructure(File root, File dest, String ext) throws IOException {
    // Each file path has this prefix removed. The remainder starts with a separator, and new
    // File(dest, "/a/x.wav") resolves under dest.
    String rpath = root.getAbsolutePath();
    // With ext, only names ending in ext are listed. Directories starting with '.' are skipped
    // either way.
    File[] files = (ext == null) ? listFilesRecursively(root) : listFilesRecursively(root, getFileFilter(ext));

    for (int i = 0; i < files.length; i++) {
      File f = new File(dest, subtractPath(files[i], rpath));
      File dir = f.getParentFile();

      if ((dir != null) && !dir.exists()) {
        dir.mkdirs();
      }

      // createNewFile leaves an existing file untouched, so a rerun never empties files already in
      // dest.
      f.createNewFile();
    }
  }

  /**
   * Lists all files, and recursively adds files in subdirectories whose names don't start with '.'.
   */
  public static File[] listFilesRecursively(File root) throws IOException {
    return listFilesRecursively(root, getAllFilesFilenameFilter());
  }

  /**
   * Lists all files, and recursively adds files in subdirectories whose names don't start with '.',
   * but only those that match the given filter.
   */
  public static File[] listFilesRecursively(File root, FilenameFilter filter) throws IOException {
    List l = new ArrayList();
    listFilesRecursively(root, filter, l);

    File[] files = new File[l.size()];
    l.toArray(files);

    return files;
  }

  /**
   * Files in subdirectories are added before the directory's own files. listFiles returns null for
   * a non-directory or an I/O error, hence the null checks.
   */
  protected static void listFilesRecursively(File dir, FilenameFilter filter, List l) {

    // recurse
    File[] dirs = dir.listFiles(getDirectoryFilter());

    if (dirs != null) {

      for (int i = 0; i < dirs.length; i++) {
        listFilesRecursively(dirs[i], filter, l);
      }
    }

    // now do files
    File[] files = dir.listFiles(filter);

    if (files != null) {

      for (int i = 0; i < files.length; i++) {
        File f = files[i];

        // The name filter can also match directories, so only regular files are kept.
        if (f.isFile()) {
          l.add(f);
        }
      }
    }
  }

  /**
   * Path doesn't start with / or ., but otherwise is a full 
   * path from root, e.g. testdata/amphibian/Anaxyrus....
   */
  public static String[] subtractLevels(String path, int levels) {
    // Drops the first levels segments. Empty segments are ignored, and extra levels give an empty
    // array. Example: "testdata/amphibian/x.wav" with 1 gives {"amphibian", "x.wav"}.
    StringTokenizer tok = new StringTokenizer(path, "/");

    for (int i = 0; i < levels; i++) {

      if (tok.hasMoreTokens()) {
        tok.nextToken();

      }
    }

    List l = new ArrayList();

    while (tok.hasMoreTokens()) {
      l.add(tok.nextToken());

    }

    String[] elts = new String[l.size()];
    l.toArray(elts);

    return elts;
  }

  /**
   * Removes root part of file to root while generating canonical string representations,
   * e.g. /usr/local/vba/testdata/.../Anaxyrus... with /usr/local/vba would return /testdata/.../Anaxyrus ...
   */
  public static String subtractPath(File f, String root) {
    // Returns null when the path does not start with root. This is a plain string prefix test, not
    // a directory test.
    String filePath = f.getAbsolutePath();

    if (filePath.startsWith(root)) {
      String s = filePath.substring(root.length());

      // Separators become '/' so results look the same on every platform.
      if (File.separatorChar != '/') {
        s = s.replace(File.separatorChar, '/');

      }

      return s;
    }

    return null;
  }

  /**
   *  A dummy filter.
   */
  public static FilenameFilter getAllFilesFilenameFilter() {
    return new FilenameFilter() {

      public boolean accept(File dir, String name) {
        return true;
      }
    };

  }

  /**
   * Accepts directories whose names don't begin with .
   */
  public static FileFilter getDirectoryFilter() {
    return new FileFilter() {

      public boolean accept(File f) {
        return f.isDirectory() && !f.getName().startsWith(".");
      }
    };

  }

  /**
   * Accepts normal files only.
   */
  public static FileFilter getFileFilter() {
    return new FileFilter() {

      public boolean accept(File f) {
        return f.isFile();
      }
    };

  }

  /**
   * Chops off the given string.
   */
  public static String strip(String s, String ext) {

    if (s.endsWith(ext)) {
      return s.substring(0, s.length() - ext.length());

    }

    return s;
  }

  /**
   * Cleans up the given string. For now, just remove ".wav" -- might need to strip spaces, etc.
   */
  public static String clean(String s) {
    // Case-sensitive, so "call.wav" becomes "call" but "call.WAV" is unchanged.
    String c = s.endsWith(".wav") ? s.substring(0, s.length() - 4) : s;

    return c;
  }

  /**
   * Accepts files whose names end with the given extension.
   */
  public static FilenameFilter getFileFilter(String ext) {
    return new FileTypeFilter(ext);
  }

  public static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[1024];

    // read returns -1 at end of stream. Neither stream is closed here.
    for (int len = in.read(buffer); len >= 0; len = in.read(buffer)) {
      out.write(buffer, 0, len);
    }

    out.flush();
  }

  /**
   * Each line is rewritten with the writer's own line separator. out is not flushed.
   */
  public static void copy(BufferedReader in, PrintWriter out) throws IOException {
    String line = in.readLine();

    while (line != null) {
      out.println(line);
      line = in.readLine();
    }
  }

  public static void copy(File from, File to) throws IOException {
    // to is created or truncated before from is opened.
    OutputStream out = new BufferedOutputStream(new FileOutputStream(to));
    InputStream in = new BufferedInputStream(new FileInputStream(from));
    copy(in, out);
    out.flush();
    out.close();
    in.close();
  }

  /**
   * Ultra-stupid solution for reading in a file. Use only when performance not a consideration.
   */
  public static String readFullyAsString(InputStream in) {
    // Each byte becomes the char of the same value. An IOException stops reading and returns what
    // was read so far.
    StringBuffer b = new StringBuffer();

    try {
      int i = in.read();

      while (i != -1) {
        b.append((char)i);
        i = in.read();
      }

      in.close();

    } catch (IOException e) {
    }

    return b.toString();
  }

  /**
   * Matches on files that end with the given extension
   */
  public static class FileTypeFilter implements FilenameFilter {

    String ext;

    public FileTypeFilter(String ext) {
      this.ext = ext;
    }

    public boolean accept(File dir, String name) {
      return name.endsWith(ext);
    }
  }

  /**
   * Splits the string on the given delimiter, trimming each element.
   */
  public static final String[] toArray(String s, String c) {

    // Null gives an empty array. A trailing delimiter is appended so the last element is captured.
    // Stepping by j + 1 assumes a one-character delimiter. Example: "a, b,,c" with "," gives {"a",
    // "b", "", "c"}.
    if (s != null) {
      int i = 0;
      int j = 0;

      if (!s.endsWith(c)) {
        s += c;

      }

      int len = s.length();
      java.util.List l = new java.util.ArrayList();

      while ((i < len) && (j != -1)) {
        j = s.indexOf(c, i);

        if (j != -1) {
          l.add(s.substring(i, j).trim());
          i = j + 1;
        }
      }

      String[] ss = new String[l.size()];
      l.toArray(ss);

      return ss;
    }

    return new String[] {};
  }

  /**
   * Creates an empty copy of a file structure, or prints its relative paths with -p.
   */
  public static final void main(String[] args) {

    try {

      // Takes src and dest with an optional extension, or src and "-p" to print paths relative to
      // src.
      if ((args.length != 2) && (args.length != 3)) {
        System.out.println("Usage:  java -jar treeutil.jar <srcdir> <destdir> [file ext]");

      } else {

        File root = new File(args[0]);

        if (args[1].equals("-p")) {

          File[] f = listFilesRecursively(root);

          for (int i = 0; i < f.length; i++) {
            System.out.println(subtractPath(f[i], root.getAbsolutePath()));
          }

        } else {
          String ext = args.length == 3 ? args[2] : null;
          copyStructure(root, new File(args[1]), ext);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
