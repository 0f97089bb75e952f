/*
 * Treats its inputs as a union: an item exists if any input holds it. move runs every input from
 * the same starting cursor, returns at once on a full-length match, and otherwise keeps the
 * nearest result in the direction of travel. The diff estimates combine the inputs' bounds.
 */
package com.dorsavo;

import java.io.IOException;

public class OrSpace extends AndOrSpace {
/**
 * Throws on the first input that is not positive.
 */
void checkNoNegatives() {
  for (int i = 0; i < inputs.size(); i++) if (!inputs.isPositive(i))
    throw new IllegalArgumentException("OR's must have no negative inputs.");
}
@Override public int move(Cu cu_, int prefixLength, boolean isFirst, boolean forward, boolean isLast) throws IOException {
  Cu cuNextInPlace = Cu.alloc();
  try {
    Cu cuOriginal = Cu.alloc();
    try {
      int rslt = -1;
      for (int i = 0; i < size(); i++) {
        // Each input starts from the caller's original cursor, because the previous input's move
        // changed cuOriginal.
        cuOriginal.copyFrom(cu_);
        int rsltPartial = spaceAt(i).move(cuOriginal, prefixLength, isFirst, forward, isLast);
        // A result equal to the found key's length ends the search with that input's key.
        if (rsltPartial == cuOriginal.length()) { cu_.copyFrom(cuOriginal); return rsltPartial; }
        if (rsltPartial != -1) if (rslt == -1) {
          cuNextInPlace.copyFrom(cuOriginal);
          rslt = rsltPartial;
        } else {
          // Forward prefers the lower key and backward the higher. On equal keys the cursor stays,
          // and rslt changes only if the new result is non-negative; for example, forward hits "b"
          // then "a" keep "a".
          int compare = cuOriginal.compare(cuNextInPlace);
          boolean isForwardLower = forward && compare <= 0;
          boolean isBackwardHigher = !forward && compare >= 0;
          boolean isMayReplace = isForwardLower || isBackwardHigher;
          if (isMayReplace) {
            if (compare != 0) cuNextInPlace.copyFrom(cuOriginal);
            if (compare != 0 || rsltPartial >= 0) rslt = rsltPartial;
          }
        }
      }
      if (rslt != -1) cu_.copyFrom(cuNextInPlace);
      return rslt;
    } finally { Cu.dispose(cuOriginal); }
  } finally { Cu.dispose(cuNextInPlace); }
}
@Override public boolean exists(Cu cu_) throws IOException {
  for (int i = 0; i < size(); i++) if (spaceAt(i).exists(cu_)) return true;
  return false;
}
@Override public long getMaxDiff(Cu cu1, Cu cu2) throws IOException {
  long rslt = 0;
  // The sum of the inputs' maximums bounds the union from above.
  for (int i = 0; i < inputs.size(); i++) rslt += spaceAt(i).getMaxDiff(cu1, cu2);
  return rslt;
}
@Override public long getMinDiff(Cu cu1, Cu cu2) throws IOException {
  long rslt = 0;
  // The union holds at least as many items as its largest input, so the result is the largest
  // minimum, or 0 when there are no inputs.
  for (int i = 0; i < inputs.size(); i++) {
    long minPartial = spaceAt(i).getMinDiff(cu1, cu2);
    if (minPartial > rslt) rslt = minPartial;
  }
  return rslt;
}
@Override public boolean equals(Object ob) {
  if (!(ob instanceof OrSpace)) return false;
  OrSpace other = (OrSpace)ob;
  return inputs.equals(other.inputs);
}
@Override public String toString() {return "OrSpace" + inputs;}
static final boolean allowNegatives = false;
static final String copyright = "(C) Copyright 1999-2003 Example Author. All Rights Reserved.";
}
