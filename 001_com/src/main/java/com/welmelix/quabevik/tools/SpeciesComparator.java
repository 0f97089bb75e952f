/*
 * Orders Species with a Collator, either the locale's or the default one. Species are compared
 * first by family, then by name when the families collate equal.
 */
package com.welmelix.quabevik.tools;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 *  Comparator for Species that provides a defined collating order.
 *
 */
public class SpeciesComparator implements Comparator {

  protected Comparator comparator;

  public SpeciesComparator() {
    this(null);
  }

  public SpeciesComparator(Locale locale) {
    this.comparator = (locale == null) ? Collator.getInstance() : Collator.getInstance(locale);
  }

  public int compare(Object o1, Object o2) {
    Species s1 = (Species)o1;
    Species s2 = (Species)o2;
    // An empty family sorts by the species name instead.
    String f1 = s1.family.equals("") ? s1.name : s1.family;
    String f2 = s2.family.equals("") ? s2.name : s2.family;
    int c = comparator.compare(f1, f2);

    if (c == 0) {
      c = comparator.compare(s1.name, s2.name);
    }

    return c;
  }
}
