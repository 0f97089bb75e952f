/*
 * Extracts every entry of a zip, jar or war archive into a destination directory, which defaults
 * to the archive's own directory. The constructors split the archive name into a parent path and a
 * file name, and later rebuild the archive path from them. extract walks the entries in archive
 * order. It resolves each entry name against the destination and rejects any entry whose canonical
 * path falls outside it. It then creates directories or copies the file bytes, and returns the
 * names of the entries it handled.
 */
package com.welmelix.quabevik.util;

import com.welmelix.quabevik.Resources;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <code>ZipExtractor</code> is a utility class to extract the contents of zip files.
 * 
 */
public class ZipExtractor
{
  /**
   * parentPath either ends with File.separator or is empty, so that parentPath + fileName gives
   * back the archive path.
   */
  protected String parentPath;
  protected String fileName;
  protected String extractTo;

  protected List entries = new ArrayList();

  public ZipExtractor(File archive)
  {
    this(archive.getAbsolutePath());
  }

  public ZipExtractor(String archiveName)
  {
    this(archiveName, null);
  }

  public ZipExtractor(String archiveName, String extractTo)
  {
    // For example, on Unix "/tmp/a.zip" gives parentPath "/tmp/" and fileName "a.zip", while a
    // bare "a.zip" gives "" and "a.zip".
    parentPath = parsePath(archiveName);
    fileName = parseFileName(archiveName);
    if (extractTo != null)
    {
      // A trailing separator is needed because getDestinationPath joins extractTo and the entry
      // name with no separator between them.
      this.extractTo = extractTo.endsWith(File.separator) ? extractTo : (extractTo + File.separator);
    }
    else
    {
      this.extractTo = parentPath;
    }
  }

  protected String parsePath(String archive)
  {
    int i = archive.lastIndexOf(File.separator);
    if (i != -1) { return archive.substring(0, i + 1); }
    return "";
  }

  protected String parseFileName(String archive)
  {
    int i = archive.lastIndexOf(File.separator);
    if (i != -1) { return archive.substring(i + 1); }
    return archive;
  }

  public List unzip() throws IOException
  {
    return extract();
  }

  public List extract() throws IOException
  {
    ZipFile zipFile = getZipFile();
    // An empty extractTo means the current directory, so "." is used and its canonical form
    // becomes the base for the containment check.
    String basePath = new File(extractTo.length() == 0 ? "." : extractTo).getCanonicalPath();
    Enumeration e = zipFile.entries();
    List l = new ArrayList();
    while (e.hasMoreElements())
    {
      ZipEntry entry = (ZipEntry)e.nextElement();
      String entryName = entry.getName();
      File f = new File(getDestinationPath(entryName));
      // An entry name such as "../x" resolves outside the base, so the archive is closed and
      // extraction stops; any entries written before it stay on disk.
      if (!isWithin(basePath, f))
      {
        zipFile.close();
        throw new IOException("Entry is outside of the target directory: " + entryName);
      }
      l.add(entryName);
      // An entry is treated as a directory if the archive marks it as one or if a directory
      // already exists at that path.
      if (f.isDirectory() || entry.isDirectory())
      {
        f.mkdirs();
      }
      else
      {
        File g = f.getParentFile();
        if (g != null)
        {
          g.mkdirs();
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
        InputStream in = zipFile.getInputStream(entry);
        copy(in, out);
        in.close();
        out.close();
      }
    }
    zipFile.close();
    return l;
  }

  private boolean isWithin(String basePath, File f) throws IOException
  {
    String path = f.getCanonicalPath();
    // The separator is added to the prefix so that a base such as "/out" does not match
    // "/outside/x".
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return path.equals(basePath) || path.startsWith(prefix);
  }

  protected ZipFile getZipFile() throws IOException
  {
    String fullPath = getArchivePath();
    // The suffix test is case-sensitive, so a name like "A.JAR" is opened as a plain ZipFile.
    if (fullPath.endsWith(".jar") || fullPath.endsWith(".war"))
    {
      return new JarFile(fullPath);
    }
    else
    {
      return new ZipFile(fullPath);
    }
  }

  protected void copy(InputStream in, OutputStream out) throws IOException
  {
    byte[] buffer = new byte[1024];
    // read returns -1 at end of stream, which ends the loop.
    for (int len = in.read(buffer); len >= 0; len = in.read(buffer))
    {
      out.write(buffer, 0, len);
    }
  }

  protected String getArchivePath()
  {
    return parentPath + fileName;
  }

  protected String stripExtension(String fileName)
  {
    int i = fileName.lastIndexOf(".");
    return i == -1 ? fileName : fileName.substring(0, i);
  }

  protected String getDestinationPath(String entryName)
  {
    return extractTo + entryName;
  }

  /**
   * The unzipper test
   * 
   * @param args the first arg should be the name of the zip archive to unzip and the second should
   *          be the full path to the destination folder
   */
  public final static void main(String[] args)
  {
    try
    {
      ZipExtractor zippy = null;
      if (args.length == 2)
      {
        zippy = new ZipExtractor(args[0], args[1]);
      }
      else
      {
        zippy = new ZipExtractor(args[0]);
      }
      zippy.extract();
    }
    catch (IOException e)
    {
      Resources.logStackTrace(e);
    }
  }
}
