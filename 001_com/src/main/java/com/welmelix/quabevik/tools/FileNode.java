/*
 * Holds a file with its name, title, level and id in public fields.
 */
package com.welmelix.quabevik.tools;

import java.io.File;

public class FileNode
{
   public File file;
   public String name;
   public String title;
   public int level;
   public int id;
   
   public FileNode(File file, String name, String title, int level, int id) {
      this.file = file;
      this.name = name;
      this.title = title;
      // Any file whose name ends in ".wav" gets Integer.MAX_VALUE as its level, above any level
      // passed in. The file must be non-null.
      this.level = file.getName().endsWith(".wav") ? Integer.MAX_VALUE : level;
      this.id = id;
   }
}
