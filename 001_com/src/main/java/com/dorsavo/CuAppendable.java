package com.dorsavo;

/**
    A <code>CuAppendable</code> appends its own encoding to a <code>Cu</code>.
*/
public interface CuAppendable {

  /**
   * Called by Cu.append(CuAppendable), which returns the same Cu for chaining.
   */
  void appendTo(Cu cu);

}
