/*
 * Orders FileNode objects by title. Both titles are lower-cased and then compared by a Collator
 * for the given locale, or for the default locale when none is given, so titles must be non-null.
 */
package com.welmelix.quabevik.tools;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class AnnouncementComparator implements Comparator
{
   protected Comparator comparator;

   public AnnouncementComparator(Locale locale) {
      comparator = locale == null ?
      Collator.getInstance() : Collator.getInstance(locale);
   }
   
   public int compare(Object o1, Object o2) {
      FileNode f1 = (FileNode)o1;
      FileNode f2 = (FileNode)o2;
      return comparator.compare(f1.title.toLowerCase(), f2.title.toLowerCase());
   }
}
