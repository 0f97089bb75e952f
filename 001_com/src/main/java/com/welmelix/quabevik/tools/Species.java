/*
 * Holds a species' display family and name beside canonical ones, an optional composite name, a
 * locale and a sorted array of recordings. The copying constructor takes new display names but
 * reuses the other Species' names as canonical and shares its recordings. The XML constructors
 * read node attributes, prefer locale-suffixed ones, and gather child recording elements into a
 * TreeSet ordered by RecordingComparator.
 */
package com.welmelix.quabevik.tools;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Models a species with its family, name, canonical names and recordings.
 */
public class Species {

  public String family;
  public String name;
  public String canonicalFamily;
  public String canonicalName;
  public String compositeName;
  public Recording[] recordings;
  public Locale locale;

  public Species(String family, String name) {
    this(family, name, null, null);
  }

  public Species(String family, String name, Locale locale, Species species) {
    this.name = name;
    this.family = family;
    this.locale = locale;

    if (species != null) {
      this.canonicalFamily = species.family;
      this.canonicalName = species.name;

    } else {

      this.canonicalFamily = family;
      this.canonicalName = name;
    }

    // Assigns the same array reference, so both Species share one recordings array; with no source
    // species it stays null.
    this.recordings = (species != null) ? species.recordings : null;
  }

  public Species(Node n) {
    this(n, null);
  }

  public Species(Node n, Locale locale) {

    // build this from an xml node
    NamedNodeMap m = n.getAttributes();

    this.canonicalFamily = m.getNamedItem("family").getNodeValue();
    this.canonicalName = m.getNamedItem("name").getNodeValue();

    // localized names fall back to the canonical ones
    if (locale != null) {
      // With locale fr_CA the lookup is "family-fr_CA"; a missing attribute falls back to the
      // canonical value.
      this.family = (m.getNamedItem("family-" + locale) == null) ? canonicalFamily : m.getNamedItem("family-" + locale).getNodeValue();
      this.name = (m.getNamedItem("name-" + locale) == null) ? canonicalName : m.getNamedItem("name-" + locale).getNodeValue();

    } else {

      this.family = canonicalFamily;
      this.name = canonicalName;
    }

    // get composite title, if any
    this.compositeName = (m.getNamedItem("composite") == null) ? null : m.getNamedItem("composite").getNodeValue();

    // get all the recordings, sorted
    Set s = new TreeSet(new RecordingComparator(locale));
    NodeList nl = n.getChildNodes();

    for (int i = 0; i < nl.getLength(); i++) {
      Node r = nl.item(i);

      if (r.getNodeName().equals("recording")) {
        NamedNodeMap rm = r.getAttributes();
        String rname = rm.getNamedItem("name").getNodeValue();
        String src = rm.getNamedItem("src").getNodeValue();
        // Uses the display names set above, so it must follow their assignment; recordings the
        // comparator ranks equal are dropped by the set.
        s.add(new Recording(this.family, this.name, rname, src));
      }
    }

    this.recordings = new Recording[s.size()];
    s.toArray(this.recordings);
  }

  public String toString() {
    // An empty family yields just the name, e.g. family "" and name "X" give "X".
    return family.equals("") ? name : family + ", " + name;
  }
}
