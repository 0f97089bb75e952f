package com.dorsavo;

import java.io.IOException;
import java.io.Reader;

/**
    <code>CharacterLongObjectReader</code> provides a
    mechanism to read large text objects from <code>DorsaVo</code>.
*/

public class CharacterLongObjectReader extends Reader {

  ItemSpace space;
  Cu buffer;

  int prefixLength;

  int blockLength;
  int position;
  long blockIndex;


  /*
      Stream state variables.
  */

  boolean closed;
  boolean endOfData;

  /*
      Whether close keeps the buffer so that the reader
      can be reset and reused.
  */
  boolean keepResourcesOnClose;

  /*
      The starting offset of the block in the buffer.
  */
  int blockOffset;

  /**
      Constuct a <code>CharacterLongObjectReader</code>
      around the given data <code>prefix</code> and
      the given implementation of <code>ItemSpace</code>.

  */
  public CharacterLongObjectReader(ItemSpace space,
      Cu prefix) throws IOException {
    setSpaceAndPrefix(space, prefix);
  }

  /**
      Set the space and prefix of the data stream and reset it.
      This given <code>prefix</code> is copied.
  */
  public void setSpaceAndPrefix(ItemSpace space,
      Cu prefix) throws IOException {
    if (buffer == null)
      buffer = Cu.alloc();
    this.space = space;
    // The prefix is copied, and block keys are built after prefixLength.
    buffer.copyFrom(prefix);
    prefixLength = buffer.length();
    // Clearing closed before reset lets a reader closed without kept resources be used again,
    // since buffer was just allocated anew.
    closed = false;
    reset();
  }

  /**
      Reset the stream to its first block.  A closed stream
      can only be reset if its resources were kept on close.
  */
  public void reset() throws IOException {
    if (closed && !keepResourcesOnClose)
      throw new IOException("closed && !keepResourcesOnClose");
    blockLength = 0;
    position = 0;
    blockIndex = 0;

    closed = false;
    endOfData = false;

    blockOffset = 0;
  }

  /**
      store a boolean to signify whether to keep the resources
      open on close.  To allow reuse, call this with a
      <code>true</code> argument.
  */
  public void setKeepResourcesOnClose(boolean keepResourcesOnClose) {
    this.keepResourcesOnClose = keepResourcesOnClose;
  }

  /**
   * Overrides Reader.read() to take one char straight from the current block. A block that loads
   * with zero length ends the data.
   */
  public int read() throws IOException {
    if (closed)
      throw new IOException("closed");
    if (endOfData)
      return -1;
    if (position == blockLength)
      loadBlock();
    if (position == blockLength) {
      endOfData = true;
      return -1;
    }
    int c = buffer.charArrayCharAt(blockOffset, position++);
    return c;
  }

  public int read(char[] chars, int offset, int length)
      throws IOException {
    if (closed)
      throw new IOException("closed");
    if (endOfData)
      return -1;
    if (blockLength == position) {
      loadBlock();
      if (blockLength == position) {
        endOfData = true;
        return -1;
      }
    }

    // Never crosses a block boundary, so fewer than length chars may come back while more remain.
    int n = blockLength - position;
    if (n < length)
      length = n;

    buffer.charArrayAt(blockOffset, position, chars, offset, length);
    position += length;

    return length;
  }

  private void loadBlock() throws IOException {
    // The key is the prefix plus the block index, counting from 0, and the chars follow
    // blockOffset. The first index with no entry ends the reader.
    buffer.setLength(prefixLength).appendIndex(blockIndex);
    blockOffset = buffer.length();
    if (!space.next(buffer, blockOffset)) {
      endOfData = true;
      position = 0;
      blockLength = 0;
      return;
    }
    blockLength =
        buffer.charArrayLength(blockOffset);
    ++blockIndex;
    position = 0;
  }

  public boolean ready() throws IOException {
    if (closed)
      throw new IOException("closed");
    return true;
  }

  /**
      If keepResourcesOnClose is false, then dispose of the buffer.
      To allow reuse, set keep resources open on close before
      calling this.
  */
  public void close() {
    // Closing twice does nothing. After a close without kept resources, buffer stays null until
    // setSpaceAndPrefix allocates another.
    if (closed)
      return;
    if (!keepResourcesOnClose) {
      Cu.dispose(buffer);
      buffer = null;
    }
    closed = true;
  }

  static final String copyRight =
      "(C) Copyright 1999-2003 Example Vendor. All Rights Reserved.";

}
