/*
 * Orders Family objects by name with a Collator for the given locale. The no-argument constructor
 * and a null locale both use the default locale's Collator, and names are not lower-cased first.
 */
package com.welmelix.quabevik.tools;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class FamilyComparator implements Comparator
{
   protected Comparator comparator;

   public FamilyComparator() {
      this(null);
   }
   
   public FamilyComparator(Locale locale) {
   	comparator = locale == null ?
		  Collator.getInstance() : Collator.getInstance(locale);
   }
   
   public int compare(Object o1, Object o2) {
      Family f1 = (Family)o1;
      Family f2 = (Family)o2;
      return comparator.compare(f1.name, f2.name);
   }
}
