package com.dorsavo;

/**
    A <code>ByteString</code> is a <code>byte[]</code> with
    an <code>offset</code> and a <code>length</code>.

*/
public class ByteString implements Comparable, CuAppendable {
  byte[] data;
  int offset;
  int length;

  public ByteString(int offset, int length) {
    // The array is sized offset + length so the window fits. Bytes before offset are left unused.
    data = new byte[offset + length];
    this.offset = offset;
    this.length = length;
  }

  public ByteString(byte[] data) {
    this(data, 0, data.length);
  }

  public ByteString(byte[] data, int offset, int length) {
    initialize(data, offset, length);
  }

  public void initialize(byte[] data, int offset, int length) {
    this.data = data;
    setOffsetAndLength(offset, length);
  }

  /**
      Answer the internal <code>byte[]</code> of this <code>ByteString</code>
      without copying it.
  */
  public byte[] getBytes() { return data; }

  /**
      Set an internal array with no copy.  Throw an <code>IllegalArgumentException</code>
      if the sum of <code>offset</code> and <code>length</code> are greater the <code>bytes.length</code>.
  */
  public void setBytes(byte[] data) {
    // Keeps the current offset and length, which must fit the new array.
    if (offset + length > data.length)
      throw new IllegalArgumentException("off + len > data length");
    this.data = data;
  }

  public int getOffset() { return offset; }

  /**
      Set the offset value.  Throw an <code>IllegalArgumentException</code>
     if this results in an inconsistant state.  <code>offset</code> must
     be nonnegative and its sum with <code>length</code> must not be
      greater the <code>bytes.length</code>.
  */
  public void setOffset(int offset) {
    if (offset < 0)
      throw new IllegalArgumentException("offset < 0");
    if (offset + length > data.length)
      throw new IllegalArgumentException("off + len > data length");
    this.offset = offset;
  }

  public int length() { return length; }

  /**
      Set the length value.  Throw an <code>IllegalArgumentException</code>
     if this results in an inconsistant state.  <code>length</code> must
     be nonnegative and its sum with <code>offset</code> must not be
      greater the <code>bytes.length</code>.
  */
  public void setLength(int length) {
    if (length < 0)
      throw new IllegalArgumentException("length < 0");
    if (offset + length > data.length)
      throw new IllegalArgumentException("off + len > data length");
    this.length = length;
  }

  /**
      Set the offset and length values.  Throw an <code>IllegalArgumentException</code>
      if this results in an inconsistant state.  <code>offset</code> and <code>length</code>
      must be nonnegative and their sum no greater that <code>data.length</code>.
  */
  public void setOffsetAndLength(int offset, int length) {
    if (offset < 0)
      throw new IllegalArgumentException("offset < 0");
    if (length < 0)
      throw new IllegalArgumentException("length < 0");
    if (offset + length > data.length)
      throw new IllegalArgumentException("off + len > data length");
    this.offset = offset;
    this.length = length;
  }

  /**
   * Compares bytes as unsigned, then by length, so a proper prefix sorts first. For example 0x80
   * against 0x7F answers 1, though as signed bytes -128 is less than 127. Throws for any other
   * type.
   */
  public int compareTo(Object o) {
    if (!(o instanceof ByteString))
      throw new IllegalArgumentException("object not a ByteString");
    ByteString bsb = (ByteString) o;
    int n = (length < bsb.length)
      ? length : bsb.length;
    byte[] a = data;
    byte[] b = bsb.data;
    int i = offset;
    int j = bsb.offset;
    for (int m = 0; m < n; ++m) {
      if (a[i] != b[j])
        return ((a[i] & 0xff) > (b[j] & 0xff))
          ? 1 : -1;
      ++i; ++j;
    }
    if (length > bsb.length)
      return 1;
    else if (length < bsb.length)
      return -1;
    return 0;
  }

  public boolean equals(Object o) {
    // The instanceof test comes first because compareTo throws for other types.
    return o instanceof ByteString && compareTo(o) == 0;
  }

  public int hashCode() {
    // Hashes only the window, with bytes taken unsigned, so equal windows in different arrays hash
    // alike. For bytes 1, 2 the hash is (1 * 37) + 2 = 39.
    int n = offset + length;
    int h = 0;
    byte[] a = data;
    for (int i = offset; i < n; ++i) {
      h *= 37;
      h += a[i] & 0xff;
    }
    return h;
  }

  static final String COPY_RIGHT =
      "(C) Copyright 1999-2003 Example Vendor. All Rights Reserved.";

  public void appendTo(Cu cu) {
    cu.append(this);
  }

}
