package com.dorsavo;

import java.io.IOException;
import java.io.OutputStream;

/**
    <code>BinaryLongObjectOutputStream</code> provides an
    <code>OutputStream</code> on an <code>ItemSpace</code> that
    allows the writing of
    large binary objects to DorsaVo.

<p><code>BinaryLongObjectOutputStream</code>
does not determine the data prefix of the data being written.
It needs the prefix as an argument.
</p>

*/

public class BinaryLongObjectOutputStream extends OutputStream {

  /**
   * Each stored entry holds at most this many bytes, under the prefix plus a block index.
   */
  public static final int BLOCK_LENGTH = 1024;

  ItemSpace space;
  Cu buffer;
  int prefixLength;
  int count;
  byte[] block;
  long blockIndex;
  boolean closed;

  /*
      Whether close keeps the buffer and block so that the
      stream can be reset and reused.
  */
  boolean keepResourcesOnClose;

  /**
      Construct a <code>BinaryLongObjectOutputStream</code>
      around the given data <code>prefix</code> and the implementation
      of <code>space</code>

  */
  public BinaryLongObjectOutputStream(ItemSpace space,
      Cu prefix) throws IOException {
    setSpaceAndPrefix(space, prefix);
  }

  /**
      Set the space and prefix of the data stream and reset it.
      This given <code>prefix</code> is copied.
  */
  public void setSpaceAndPrefix(ItemSpace space,
      Cu prefix) throws IOException {
    if (buffer == null) {
      buffer = Cu.alloc();
      block = new byte[BLOCK_LENGTH];
    }
    this.space = space;
    buffer.copyFrom(prefix);
    prefixLength = buffer.length();
    closed = false;
    reset();
  }

  /**
      Reset the stream to its start and delete all data already
      stored under the prefix.  A closed stream can only be reset
      if its resources were kept on close.
  */
  public void reset() throws IOException {
    if (closed && !keepResourcesOnClose)
      throw new IOException("closed without keepResourcesOnClose");

    closed = false;
    count = 0;
    blockIndex = 0;
    buffer.setLength(prefixLength);
    // Everything already stored under the prefix is deleted, so constructing a stream over
    // existing data erases it.
    while (space.next(buffer, prefixLength))
      space.delete(buffer);
    buffer.setLength(prefixLength);
  }

  /**
      store a boolean to signify whether to keep the resources
      open on close.  To allow reuse, call this with a
      <code>true</code> argument.
  */
  public void setKeepResourcesOnClose(boolean keepResourcesOnClose) {
    this.keepResourcesOnClose = keepResourcesOnClose;
  }

  public void write(int c) throws IOException {
    if (closed)
      throw new IOException("closed");
    // A full block is stored only when the next byte arrives or on close.
    if (count == block.length)
      flushBlock();
    block[count++] = (byte) c;
  }

  public void write(byte[] bytes, int offset, int length)
      throws IOException {
    if (closed)
      throw new IOException("closed");
    int nn;
    // Uses >= so a write that exactly fills the block stores it at once. With count 1000 and
    // length 2000, 24 bytes fill the block and it is stored. Then 1024 more fill and store the
    // next block, and 952 stay in block.
    while ((count + length) >= block.length) {
      nn = block.length - count;
      System.arraycopy(bytes, offset, block, count, nn);
      count = block.length;
      flushBlock();
      offset += nn;
      length -= nn;
    }
    System.arraycopy(bytes, offset, block, count, length);
    count += length;
  }

  public void flush() {}

  void flushBlock() throws IOException {
    if (closed)
      throw new IOException("closed");
    // No empty entry is ever stored, so closing with nothing pending adds nothing.
    if (count == 0)
      return;
    buffer.setLength(prefixLength).appendIndex(blockIndex)
        .append(block, 0, count);
    space.insert(buffer);
    ++blockIndex;
    count = 0;
  }

  /**

      Flush any partial block and, if keepResourcesOnClose is false,
      dispose of the buffer and block.  To allow reuse,
      set keep resources open on close before calling this.

  */
  public void close() throws IOException {
    if (closed)
      return;
    // Must run before closed is set, since flushBlock refuses a closed stream. flush() stores
    // nothing, so a partial block reaches the space only here.
    flushBlock();
    if (!keepResourcesOnClose) {
      Cu.dispose(buffer);
      buffer = null;
      block = null;
    }
    closed = true;
  }

  static final String copyRight =
      "(C) Copyright 1999-2003 Example Vendor. All Rights Reserved.";

}
