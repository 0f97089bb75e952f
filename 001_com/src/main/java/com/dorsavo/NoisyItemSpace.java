/*
 * Wraps another item space and prints a trace line before and after each move and exists call,
 * passing the arguments and results through unchanged.
 */
package com.dorsavo;

import java.io.IOException;

public class NoisyItemSpace extends IndirectItemSpace {
public NoisyItemSpace(String label, ItemSpace itemSpace) { super(itemSpace); this.label = label; }
@Override public int move(Cu k, int prefixLength, boolean isFirst, boolean forward, boolean isLast) throws IOException {
  // "{" marks entry and "}" exit; F, > and L appear when isFirst, forward and isLast are true. The
  // exit line prints k again to show where the cursor was moved.
  IndirectItemSpace.print("{" + label + "\t      " + "" + " pl=" + prefixLength + " " + (isFirst ? "F" : " ") + (forward ? ">" : " ") + (isLast ? "L" : " ") + " cu=" + k);
  int nPartial = super.move(k, prefixLength, isFirst, forward, isLast);
  IndirectItemSpace.print("}" + label + "\trslt=" + nPartial + " pl=" + prefixLength + " " + (isFirst ? "F" : " ") + (forward ? ">" : " ") + (isLast ? "L" : " ") + " cu=" + k);
  return nPartial;
}
@Override public boolean exists(Cu k) throws IOException {
  IndirectItemSpace.print("{" + label + " exists() cu=" + k);
  boolean isExists = super.exists(k);
  IndirectItemSpace.print("}" + label + " exists() rslt=" + isExists + " cu=" + k);
  return isExists;
}
String label;
static final String copyright = "(C) Copyright 1999-2003 Example Author. All Rights Reserved.";
}
