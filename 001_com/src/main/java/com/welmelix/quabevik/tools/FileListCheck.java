/*
 * Cross-checks a CSV list of recordings against a directory of .wav files, both at fixed paths,
 * and prints the result in two passes. The first pass takes each line's id and two name tokens,
 * adds the id to a set and prints entries whose id.wav file is missing. The second pass lists
 * directory files whose name, less its last four characters, is not in that set. main runs the
 * check and prints any exception.
 */
package com.welmelix.quabevik.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

public class FileListCheck 
{
   public FileListCheck() throws IOException {
      File dir = new File("/incoming/cornell/wav");
      BufferedReader in = new BufferedReader(new FileReader("/dev/bird/etc/na/NA_Filenames.csv"));
      String line = in.readLine();
      Set s = new HashSet();
      System.out.println(".wav files not found:");
      while (line != null) {
         String l = line.trim();
         StringTokenizer t = new StringTokenizer(l,",");
         String id = null;
         String name = null;
         try {
            id = t.nextToken();
            // A line with fewer tokens leaves name, or both id and name, null instead of failing.
            name = t.nextToken() + " " + t.nextToken();
         }
         catch (NoSuchElementException e) {
         }
         // purely numeric ids get an "a" suffix
         try {
            // For example, id 1234 becomes 1234a, matching a file named 1234a.wav.
            Integer.parseInt(id);
            id += "a";
         }
         catch (NumberFormatException e) {
         }
         s.add(id);
         File f = new File(dir,id+".wav");
         if (!f.exists())
            System.out.println(id + " " + name);
         line = in.readLine();
      }
      System.out.println("\nSpreadsheet entries not found:");
      File[] recordings = dir.listFiles();
      for (int i = 0; i < recordings.length; i++) {
         String id = recordings[i].getName();
         // Dropping four characters strips the ".wav" extension, so "1234a.wav" compares as
         // "1234a".
         id = id.substring(0,id.length()-4);
         if (!s.contains(id))
            System.out.println(id);
      }
   }
   
   public static void main(String[] args) {
      try {
         new FileListCheck();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }
}
