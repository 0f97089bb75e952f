/*
 * Parses a dotted version string into major, minor and patch numbers and compares versions by
 * those numbers. A string that does not parse marks the version as a development build, which
 * laterThan ranks above releases.
 */
package com.welmelix.quabevik.data.lang;

public class Version implements Comparable {

  protected String version;
  protected int major = 0;
  protected int minor = 0;
  protected int patch = 0;
  protected boolean dev = false;

  public Version(String version) {
    this.version = version;
    int firstDot = version.indexOf(".");
    try {
      if (firstDot == -1) {
        major = Integer.parseInt(version);
      } else {
        int lastDot = version.lastIndexOf(".");
        major = Integer.parseInt(version.substring(0, firstDot));
        if (lastDot == firstDot) {
          minor = Integer.parseInt(version.substring(firstDot + 1));
        } else {
          minor = Integer.parseInt(version.substring(firstDot + 1, lastDot));
          patch = Integer.parseInt(version.substring(lastDot + 1));
        }
      }
    } catch (NumberFormatException e) {
      dev = true;
    }
  }

  public String toString() {
    return version;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public int getPatch() {
    return patch;
  }

  public boolean equals(Object o) {
    Version ov = (Version)o;
    // Only the three numbers count; the dev flag and the original text are ignored.
    return ((ov.getMajor() == major) && (ov.getMinor() == minor) && (ov.getPatch() == patch));
  }

  public int hashCode() {
    return version.hashCode();
  }

  public boolean laterThan(Version v) {
    // A dev build is later than any release, and a release is never later than a dev build;
    // between two dev builds or two releases the numbers decide.
    return (dev && !v.dev) || ((dev || !v.dev) && (compareTo(v) > 0));
  }

  public int compareTo(Object o) {
    Version v = (Version)o;
    // Compares major, then minor, then patch, and returns the first nonzero difference, e.g. 2.5.0
    // against 2.3.9 gives 2.
    int result = major - v.getMajor();
    if (result == 0) {
      result = minor - v.getMinor();
      if (result == 0) {
        result = patch - v.getPatch();
      }
    }
    return result;
  }
}
