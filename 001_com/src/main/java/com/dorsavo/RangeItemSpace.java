/*
 * Presents a base ItemSpace limited to a half-open key range, where a null bound leaves that side
 * open. Lookups check the bounds first and then delegate to the base space. move clamps the search
 * key to the nearest bound, calls the base, and rejects any result that falls outside. Writes pass
 * through only when the space is modifiable, and flags decide how out-of-range keys are handled.
 */
package com.dorsavo;

import java.io.IOException;

public class RangeItemSpace extends ItemSpace {
public RangeItemSpace(ItemSpace baseSpace_, Cu cuStart_, Cu cuEnd_) {
  // Defaults to modifiable, lets writes outside the range reach the base space, and never fails on
  // them.
  this(baseSpace_, cuStart_, cuEnd_, true, true, false);
}
/**
 * Shows only the items of the base space that lie in the range from start
 * (inclusive) to end (exclusive); a null bound leaves that side open.
 */
public RangeItemSpace(
  ItemSpace baseSpace_,
  Cu cuStart_,
  Cu cuEnd_,
  boolean modifiable__,
  boolean isAllowItemsOutsideRange__,
  boolean isFailOnOutside__
) {
  this.baseSpace = baseSpace_;
  if (cuStart_ != null) start = Cu.alloc(cuStart_).trimToLength();
  if (cuEnd_ != null) end = Cu.alloc(cuEnd_).trimToLength();
  modifiable = modifiable__;
  isAllowItemsOutsideRange = isAllowItemsOutsideRange__;
  isFailOnOutside = isFailOnOutside__;
  if (baseSpace_ == null) throw new IllegalArgumentException("baseSpace == null");
  // Equal bounds are accepted and give an empty range, since no key is both at least start and
  // below end.
  if (cuStart_ != null && cuEnd_ != null && cuStart_.compare(cuEnd_) > 0)
    throw new IllegalArgumentException("cuStart>cuEnd");
}
@Override public int move(Cu lookingFor, int maxPrefix, boolean isFirst, boolean forward, boolean isLast) throws IOException {
  Cu cut = null; try {
  if (forward) {
    // A forward search from below the range begins at start instead; with a positive maxPrefix and
    // a prefix result under it, -1 is returned without asking the base space.
    if (start != null && lookingFor.compare(start) < 0) {
      if (maxPrefix > 0 && lookingFor.compareForPrefixLength(start) < maxPrefix) return -1;
      cut = Cu.alloc(start);
    } else if (end != null && lookingFor.compare(end) >= 0) {
      return -1;
    } else cut = Cu.alloc(lookingFor);
    int rslt = baseSpace.move(cut, maxPrefix, isFirst, forward, isLast);
    if (rslt == -1) return -1;
    // The base space may move past end, so a hit at or beyond end counts as not found.
    if (end != null && cut.compare(end) >= 0) {
      return -1;
    }
    // lookingFor is written only here, so every -1 path leaves it unchanged.
    lookingFor.copyFrom(cut);
    return rslt;
  }
  // A backward search from at or past end starts from end instead.
  if (end != null && lookingFor.compare(end) >= 0) {
    if (maxPrefix > 0 && lookingFor.compareForPrefixLength(end) < maxPrefix) return -1; // definitely outside
    cut = Cu.alloc(end);
    isFirst = false; // the end itself lies outside
  } else if (start != null && lookingFor.compare(start) < 0) {
    return -1;
  } else cut = Cu.alloc(lookingFor);
  int rslt = baseSpace.move(cut, maxPrefix, isFirst, forward, isLast);
  if (rslt == -1) return -1;
  // A result below start lies outside the range and is rejected.
  if (start != null && cut.compare(start) < 0) {
    return -1;
  }
  lookingFor.copyFrom(cut);
  return rslt;
} finally { Cu.dispose(cut); }
}
@Override public boolean exists(Cu lookingFor) throws IOException {
  // Keys outside the range report false without querying the base space.
  if (start != null && lookingFor.compare(start) < 0) return false;
  if (end != null && lookingFor.compare(end) >= 0) return false;
  return baseSpace.exists(lookingFor);
}
@Override public void insert(Cu cu_) throws IOException {
  if (!modifiable) throw new IOException("not modifiable");
  // Example: with start b and end d and outside items disallowed, c reaches the base space, while
  // e is dropped, or raises an IOException when isFailOnOutside is set.
  if (isAllowItemsOutsideRange || (start == null || cu_.compare(start) >= 0) && (end == null || cu_.compare(end) < 0))
    baseSpace.insert(cu_);
  else {
    if (isFailOnOutside) throw new IOException("not modifiable outside range: cuStart=" + start + " cuEnd=" + end + " cu=" + cu_);
    return;
  }
}
@Override public void delete(Cu cu_) throws IOException {
  if (!modifiable) throw new IOException("not modifiable");
  if (isAllowItemsOutsideRange || (start == null || cu_.compare(start) >= 0) && (end == null || cu_.compare(end) < 0))
    baseSpace.delete(cu_);
  else {
    if (isFailOnOutside) throw new IOException("not modifiable outside range: cuStart=" + start + " cuEnd=" + end + " cu=" + cu_);
    return;
  }
}
@Override public long getMaxDiff(Cu cu1_, Cu cu2_) throws IOException {return diff(cu1_, cu2_, true);}
@Override public long getMinDiff(Cu cu1_, Cu cu2_) throws IOException {return diff(cu1_, cu2_, false);}
private long diff(Cu cu1_, Cu cu2_, boolean isMax) throws IOException {
  Cu cu1 = Cu.alloc(cu1_), cu2 = Cu.alloc(cu2_);
  // cu1 is raised to start and cu2 lowered to end; a cu2 equal to end is kept, since only keys
  // strictly above end are lowered.
  if (start != null && cu1.compare(start) < 0) cu1.copyFrom(start);
  if (end != null && cu2.compare(end) > 0) cu2.copyFrom(end);
  try { return isMax ? baseSpace.getMaxDiff(cu1, cu2) : baseSpace.getMinDiff(cu1, cu2); } finally { Cu.dispose(cu1); Cu.dispose(cu2); }
}
@Override public int getMaxItemLength() {return baseSpace.getMaxItemLength();}
@Override public boolean isWriteable() {return baseSpace.isWriteable();}
@Override public boolean isClosed() {return baseSpace.isClosed();}
@Override public String toString() {return "RangeItemSpace[" + baseSpace + ",start=" + start + ",end=" + end + "]";}
/**
 * A null start or end marks an open side.
 */
ItemSpace baseSpace; Cu start, end; boolean modifiable, isAllowItemsOutsideRange, isFailOnOutside;
private static void print(Object ob) {System.out.println(ob);}
static final String copyright = "(C) Copyright 1999-2003 Example Author. All Rights Reserved.";
}
