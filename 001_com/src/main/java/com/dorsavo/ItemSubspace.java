/*
 * Presents another item space as if every key began with a stored prefix, so callers work with
 * shorter keys. Each key operation builds a temporary Cu holding the prefix followed by the
 * caller's key, hands it to superSpace, and disposes it in a finally block. move also copies the
 * found key back without the prefix and shifts its result by the prefix length. The prefix is
 * shared, mutable state guarded by synchronized dispose and setters. Once dispose() or close()
 * nulls it, the prefix-based operations throw RuntimeException until setCuPrefix installs a new
 * one.
 */
package com.dorsavo;

import java.io.IOException;

public class ItemSubspace extends ItemSpace {
/**
 * Keeps its own prefix Cu, allocated from cuPrefix_ and offset and then trimmed, rather than the
 * caller's object.
 */
public ItemSubspace(ItemSpace superSpace, Cu cuPrefix_, int offset) {
  this.superSpace = superSpace;
  cuPrefix = Cu.alloc(cuPrefix_, offset).trimToLength();
}
public ItemSubspace(ItemSpace superSpace, Cu cuPrefix_) {
  this(superSpace, cuPrefix_, 0);
}
/**
 * When donot is true, the caller's Cu is trimmed too, after the prefix has already been built from
 * it.
 */
public ItemSubspace(ItemSpace superSpace, Cu cuPrefix_, int offset, boolean donot) {
  this(superSpace, cuPrefix_, offset);
  if (donot) cuPrefix_.trimToLength();
}
public ItemSubspace(ItemSpace superSpace, Cu cuPrefix_, boolean donot) {this(superSpace, cuPrefix_, 0, donot);}
/**
 * Closing a subspace also closes the space beneath it, so every other view over that superSpace
 * sees it closed.
 */
@Override public synchronized void close() throws IOException {dispose(); if (superSpace != null) superSpace.close();}
/**
 * Reports the underlying space's state, so it stays false after dispose() alone.
 */
@Override public boolean isClosed() {return superSpace.isClosed();}
@Override public boolean isWriteable() {return superSpace.isWriteable();}
@Override public synchronized void dispose() {
  Cu.dispose(cuPrefix);
  cuPrefix = null;
}
@Override public int move(
  Cu k,
  int prefixLength,
  boolean isFirst,
  boolean forward,
  boolean isLast
) throws IOException {
  if (cuPrefix == null) throw new RuntimeException("cuPrefix is null: "
    + "either null was passed"
    + "into the constructor or " + "dispose() has been invoked.");
  Cu cuPrefixedCursor = Cu.alloc(cuPrefix).append(k);
  try {
    int cuLength = cuPrefix.length();
    // The fixed prefix handed down grows by the stored prefix length; for example, a 3-unit prefix
    // with prefixLength 2 asks superSpace to hold the first 5 units fixed.
    int ret = superSpace.move(
      cuPrefixedCursor, cuLength + prefixLength, isFirst, forward, isLast);
    // On -1 nothing was found and k is left unchanged. Otherwise k gets the part after the stored
    // prefix, and any result other than -2 is made relative to k; for example, a prefix of length
    // 3 and a super result of 7 give 4.
    if (ret != -1) { k.copyFrom(cuPrefixedCursor, cuLength); if (ret != -2) ret -= cuLength; }
    return ret;
  } finally {
    Cu.dispose(cuPrefixedCursor);
  }
}
@Override public boolean exists(Cu k) throws IOException {
  if (cuPrefix == null) throw new RuntimeException("cuPrefix is null: "
    + "either null was passed"
    + "into the constructor or " + "dispose() has been invoked.");
  Cu cuPrefixedKey = Cu.alloc(cuPrefix).append(k);
  try { return superSpace.exists(cuPrefixedKey); } finally { Cu.dispose(cuPrefixedKey); }
}
@Override public void insert(Cu k) throws IOException {
  if (cuPrefix == null) throw new RuntimeException("cuPrefix is null: "
    + "either null was passed"
    + "into the constructor or " + "dispose() has been invoked.");
  Cu cuPrefixedKey = Cu.alloc(cuPrefix).append(k);
  try {
    superSpace.insert(cuPrefixedKey);
  } finally {
    Cu.dispose(cuPrefixedKey);
  }
}
@Override public void delete(Cu k) throws IOException {
  if (cuPrefix == null) throw new RuntimeException("cuPrefix is null: "
    + "either null was passed"
    + "into the constructor or " + "dispose() has been invoked.");
  Cu cuPrefixedKey = Cu.alloc().append(cuPrefix).append(k);
  try {
    superSpace.delete(cuPrefixedKey);
  } finally {
    Cu.dispose(cuPrefixedKey);
  }
}
@Override public void update(Cu cu_start, int newLength) throws IOException {
  if (cuPrefix == null) throw new RuntimeException("cuPrefix is null: "
    + "either null was passed"
    + "into the constructor or " + "dispose() has been invoked.");
  Cu ipw_cu_start = Cu.alloc(cuPrefix).append(cu_start);
  try {
    // newLength counts from the start of the caller's key, so the prefix length is added to reach
    // the same position in the full key.
    superSpace.update(ipw_cu_start, cuPrefix.length() + newLength);
  } finally {
    Cu.dispose(ipw_cu_start);
  }
}
@Override public long getMinDiff(Cu c1, Cu c2) throws IOException {
  if (cuPrefix == null) throw new RuntimeException("cuPrefix is null: "
    + "either null was passed"
    + "into the constructor or " + "dispose() has been invoked.");
  // cuo is copied from the bare prefix before c1 is appended to toOb, otherwise it would carry c1
  // too. cui is the same object as toOb, so disposing cui and cuo releases both allocations.
  Cu toOb = Cu.alloc(cuPrefix),
    cuo = Cu.alloc(toOb).append(c2), cui = toOb.append(c1);
  try { return superSpace.getMinDiff(cui, cuo); } finally { Cu.dispose(cui); Cu.dispose(cuo); }
}
@Override public long getMaxDiff(Cu c1, Cu c2) throws IOException {
  if (cuPrefix == null) throw new RuntimeException("cuPrefix is null: "
    + "either null was passed"
    + "into the constructor or " + "dispose() has been invoked.");
  Cu toOb = Cu.alloc(cuPrefix),
    cuo = Cu.alloc(toOb).append(c2), cui = toOb.append(c1);
  try { return superSpace.getMaxDiff(cui, cuo); } finally { Cu.dispose(cui); Cu.dispose(cuo); }
}
public int getMaxItemLength() {
  if (cuPrefix == null) throw new RuntimeException("cuPrefix is null: "
    + "either null was passed"
    + "into the constructor or " + "close() or dispose() has been invoked.");
  // Every stored item carries the prefix, so that much of the underlying maximum is unavailable to
  // callers.
  return superSpace.getMaxItemLength() - cuPrefix.length();
}
public ItemSpace getSuperSpace() {return superSpace;}
public void setSuperspace(ItemSpace superSpace_) {superSpace = superSpace_;}
/**
 * Returns a newly allocated copy that the caller must dispose, or null once the prefix has been
 * disposed.
 */
synchronized public Cu getCuPrefix() {return cuPrefix == null ? null : Cu.alloc(cuPrefix);}
synchronized public void getCuPrefix(Cu cuLocal) {
  if (cuPrefix == null) throw new RuntimeException("cuPrefix is null: " + "either null was passed"
    + "into the constructor or " + "close() or dispose() has been invoked.");
  cuLocal.copyFrom(cuPrefix);
}
/**
 * Works even after dispose(), allocating a fresh prefix; the copy starts at fromIndex of other.
 */
synchronized public void setCuPrefix(Cu other, int fromIndex) {
  if (cuPrefix == null) cuPrefix = Cu.alloc();
  if (cuPrefix.isTrimmedToLength()) { // a trimmed prefix cannot grow, so replace it
    cuPrefix.dispose();
    cuPrefix = Cu.alloc();
  }
  cuPrefix.copyFrom(other, fromIndex);
}
public void setCuPrefix(Cu co) {
  setCuPrefix(co, 0);
}
public int getPrefixLength() {
  if (cuPrefix == null) throw new RuntimeException("cuPrefix is null: "
    + "either null was passed"
    + "into the constructor or " + "dispose() has been invoked.");
  return cuPrefix.length();
}
/**
 * The constants stand in for null fields, matching equals, which treats two null fields as equal.
 */
@Override public int hashCode() {return hashOrDefault(superSpace, 320_779_412) + hashOrDefault(cuPrefix, 733_819_471);}
private int hashOrDefault(Object ob, int ifNull) {return  ob == null ? ifNull : ob.hashCode();}
@Override public boolean equals(Object ob) {
  if (ob == null) return false;
  if (!(ob instanceof ItemSubspace)) return false;
  ItemSubspace other = (ItemSubspace)ob;
  return equalsOrNull(superSpace, other.superSpace) && equalsOrNull(cuPrefix, other.cuPrefix);
}
private boolean equalsOrNull(Object ob1, Object ob2) {
  return ob1 == null ? ob2 == null : ob2 != null && ob1.equals(ob2);
}
@Override public String toString() {return "ItemSubspace[" + superSpace + "," + cuPrefix + "]";}
/**
 * Package-visible and replaceable through setSuperspace without synchronization, unlike cuPrefix's
 * setters.
 */
ItemSpace superSpace;
Cu cuPrefix;
private static void print(Object ob) {System.out.println(ob);}
static final String copyright = "(C) Copyright 1999-2003 Example Author. All Rights Reserved.";
}
