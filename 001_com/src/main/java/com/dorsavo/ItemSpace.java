package com.dorsavo;

import java.io.IOException;

/**
    An <code>ItemSpace</code> is an ordered set of items: byte strings
    held in <code>Cu</code>s, ordered bytewise (unsigned), a prefix first.
*/
public abstract class ItemSpace {

  public ItemSpace() {
  }

  /**
      Search from <code>k</code> for an item whose first
      <code>prefixLength</code> bytes equal those of <code>k</code>:
      forward for the smallest item above <code>k</code>, backward for the
      largest below it.  With <code>isFirst</code> <code>k</code> itself
      counts; with <code>isLast</code> a forward search passes over the
      items that start with <code>k</code>.  On success <code>k</code>
      becomes the item found and the answer is the number of leading bytes
      it shares with the <code>k</code> passed in (-2 where that is not
      known); -1 if there is none, <code>k</code> left as it was.
  */
  public abstract int move(Cu k, int prefixLength, boolean isFirst,
      boolean forward, boolean isLast) throws IOException;

  /**
      Move <code>k</code> to the smallest item above it whose first
      <code>prefixLength</code> bytes equal those of <code>k</code>;
      answer false if there is none.
  */
  public boolean next(Cu k, int prefixLength) throws IOException {
    // isFirst is false, so k itself is skipped. Any answer but -1, -2 included, means an item was
    // found.
    return move(k, prefixLength, false, true, false) != -1;
  }

  public abstract boolean exists(Cu k) throws IOException;

  public abstract void insert(Cu k) throws IOException;

  public abstract void delete(Cu k) throws IOException;

  /**
      Delete every item whose first <code>prefixLength</code> bytes equal
      those of <code>k</code>, then insert <code>k</code>: set the single
      value under that prefix.
  */
  public void update(Cu k, int prefixLength) throws IOException {
    // Work on a copy cut to the prefix; k is left unchanged for the insert. Because next skips cu
    // itself, an item equal to the bare prefix is not deleted here.
    Cu cu = Cu.alloc(k).setLength(prefixLength);
    try {
      // Each next leaves cu on the item just found, so the search goes on after each deleted item.
      while (next(cu, prefixLength))
        delete(cu);
    }
    finally {
      // The copy is disposed even when a move or delete throws.
      Cu.dispose(cu);
    }
    // Inserted after the deletes, so k ends up present even if it was among the items deleted.
    insert(k);
  }

  /**
      Answer a lower bound on the number of items from <code>c1</code>
      (inclusive) to <code>c2</code> (exclusive).
  */
  public abstract long getMinDiff(Cu c1, Cu c2) throws IOException;

  /**
      Answer an upper bound on the number of items from <code>c1</code>
      (inclusive) to <code>c2</code> (exclusive).
  */
  public abstract long getMaxDiff(Cu c1, Cu c2) throws IOException;

  public abstract int getMaxItemLength();

  public abstract boolean isWriteable();

  public abstract boolean isClosed();

  /**
   * No-op by default.
   */
  public void close() throws IOException {
  }

  public void dispose() {
  }

}
