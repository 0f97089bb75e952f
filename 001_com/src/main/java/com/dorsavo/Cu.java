package com.dorsavo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
    A <code>Cu</code> is a growable string of bytes: the key of an item
    in an <code>ItemSpace</code>, built by appending typed elements and
    read back by the decoders at the offset where an element starts.

<p>Every element delimits itself, and elements of one type sort
bytewise (unsigned) in the order of their values, so that no key is
taken for the prefix of another and scans come back in value order:</p>
<ul>
<li>a <code>long</code>: a tag and 8 bytes big-endian with the sign bit
flipped (an index likewise, with its own tag);</li>
<li>a <code>String</code>: a tag, its UTF-8 bytes with 0 and 1 escaped
as 1,1 and 1,2, and a 0;</li>
<li>a <code>char</code>: 2 bytes big-endian;</li>
<li>a <code>byte[]</code>: a tag, 4 bytes of length and the bytes
(a <code>char[]</code>: a tag, 4 bytes of length and 2 bytes a char).</li>
</ul>
<p>An appended <code>Cu</code> or <code>ByteString</code> is copied as
it is.</p>
*/
public class Cu {

  /**
   * Every typed element starts with one of these tags, so a decoder can check that the element at
   * an offset has the type it expects.
   */
  static final byte LONG = 1;
  static final byte INDEX = 2;
  static final byte STRING = 3;
  static final byte BYTES = 5;
  static final byte CHARS = 6;

  /**
   * Only the first length bytes count. Capacity grows on demand and is never shrunk, except by
   * trimToLength.
   */
  byte[] data;
  int length;

  public Cu() {
    data = new byte[32];
  }

  public static Cu alloc() { return new Cu(); }

  /**
      Answer a copy of <code>cu</code>.
  */
  public static Cu alloc(Cu cu) { return new Cu().append(cu); }

  /**
      Answer a copy of the bytes of <code>cu</code> from
      <code>fromIndex</code> on.
  */
  public static Cu alloc(Cu cu, int fromIndex) {
    return new Cu().copyFrom(cu, fromIndex);
  }

  /**
      Dispose of <code>cu</code>, which may be null.
  */
  public static void dispose(Cu cu) {
    if (cu != null)
      cu.dispose();
  }

  public void dispose() { length = 0; }

  public int length() { return length; }

  /**
   * Growing pads the new bytes with zeros. Shrinking only drops the tail and keeps the capacity.
   */
  public Cu setLength(int length) {
    if (length > this.length) {
      ensure(length - this.length);
      Arrays.fill(data, this.length, length, (byte) 0);
    }
    this.length = length;
    return this;
  }

  public Cu clear() {
    length = 0;
    return this;
  }

  public Cu append(CuAppendable a) {
    a.appendTo(this);
    return this;
  }

  public Cu append(Cu cu) { return put(cu.data, 0, cu.length); }

  public Cu append(ByteString bs) {
    return put(bs.data, bs.offset, bs.length);
  }

  /**
   * A char has no tag: 2 bytes, high byte first, so 'A' (0x41) becomes 00 41.
   */
  public Cu append(char c) {
    ensure(2);
    data[length++] = (byte) (c >>> 8);
    data[length++] = (byte) c;
    return this;
  }

  public Cu append(long l) { return putLong(LONG, l); }

  /**
      Append the index of a block of a long object.
  */
  public Cu appendIndex(long index) { return putLong(INDEX, index); }

  public Cu append(String s) {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    // In the worst case every byte is escaped to two, plus one byte for the tag and one for the
    // terminator.
    ensure(2 * b.length + 2);
    data[length++] = STRING;
    for (int i = 0; i < b.length; ++i) {
      if (b[i] == 0 || b[i] == 1) {
        data[length++] = 1;
        // This maps 0 to 1 and 1 to 2; stringAt subtracts the 1 again.
        data[length++] = (byte) (b[i] + 1);
      }
      else
        data[length++] = b[i];
    }
    data[length++] = 0;
    return this;
  }

  /**
      Append <code>len</code> bytes of <code>b</code> from
      <code>off</code> as a byte array element.
  */
  public Cu append(byte[] b, int off, int len) {
    // Room for the tag and the 4 length bytes; put makes room for the bytes themselves.
    ensure(5);
    data[length++] = BYTES;
    putInt(len);
    return put(b, off, len);
  }

  public long longAt(int offset) {
    int p = start(offset, LONG);
    long l = 0;
    for (int i = 0; i < 8; ++i)
      l = (l << 8) | (data[p + i] & 0xff);
    // This undoes the sign flip made in putLong.
    return l ^ Long.MIN_VALUE;
  }

  public String stringAt(int offset) {
    int p = start(offset, STRING);
    // The rest of the Cu is an upper bound, since unescaping only shrinks. The loop stops at the 0
    // terminator.
    byte[] b = new byte[length - p];
    int n = 0;
    while (data[p] != 0) {
      byte c = data[p++];
      b[n++] = (c == 1) ? (byte) (data[p++] - 1) : c;
    }
    return new String(b, 0, n, StandardCharsets.UTF_8);
  }

  /**
      Answer a new <code>Cu</code> holding the bytes from
      <code>offset</code> on.
  */
  public Cu cuAt(int offset) { return alloc(this, offset); }

  public int byteArrayLength(int offset) {
    return intAt(start(offset, BYTES));
  }

  /**
      Answer the byte at <code>position</code> of the byte array at
      <code>offset</code>, from 0 to 255.
  */
  public int byteArrayByteAt(int offset, int position) {
    // Skip the tag and the 4 length bytes. The tag is not checked here, so offset must be the
    // start of a byte array element.
    return data[offset + 5 + position] & 0xff;
  }

  public void byteArrayAt(int offset, int position,
      byte[] bytes, int bytesOffset, int len) {
    System.arraycopy(data, offset + 5 + position, bytes, bytesOffset, len);
  }

  public int charArrayLength(int offset) {
    return intAt(start(offset, CHARS));
  }

  public int charArrayCharAt(int offset, int position) {
    // As for byte arrays: tag and length first, then 2 bytes a char, high byte first.
    int p = offset + 5 + 2 * position;
    return ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
  }

  public void charArrayAt(int offset, int position,
      char[] chars, int charsOffset, int len) {
    for (int i = 0; i < len; ++i)
      chars[charsOffset + i] = (char) charArrayCharAt(offset, position + i);
  }

  public Cu copyFrom(Cu cu) { return copyFrom(cu, 0); }

  /**
      Make this the bytes of <code>cu</code> from <code>fromIndex</code>
      on; <code>cu</code> may be this.
  */
  public Cu copyFrom(Cu cu, int fromIndex) {
    byte[] b = cu.data;
    int n = cu.length - fromIndex;
    // Reset length first, so ensure makes room for n bytes only. When cu is this, n is at most
    // data.length, so nothing is reallocated and arraycopy handles the overlap.
    length = 0;
    ensure(n);
    System.arraycopy(b, fromIndex, data, 0, n);
    length = n;
    return this;
  }

  /**
      Compare bytewise, unsigned; a prefix sorts first.
  */
  public int compare(Cu cu) {
    int n = compareForPrefixLength(cu);
    // After the shared prefix the first differing byte decides, read unsigned. Otherwise the
    // shorter Cu sorts first.
    if (n < length && n < cu.length)
      return (data[n] & 0xff) - (cu.data[n] & 0xff);
    return length - cu.length;
  }

  /**
      Answer the number of leading bytes this shares with <code>cu</code>.
  */
  public int compareForPrefixLength(Cu cu) {
    int n = Math.min(length, cu.length);
    for (int i = 0; i < n; ++i)
      if (data[i] != cu.data[i])
        return i;
    return n;
  }

  public Cu trimToLength() {
    // Afterwards the next append reallocates. Capacity 0 is fine, since ensure takes the larger of
    // the doubled size and the size needed.
    if (data.length != length)
      data = Arrays.copyOf(data, length);
    return this;
  }

  public boolean isTrimmedToLength() { return data.length == length; }

  ByteString toByteString() {
    return new ByteString(Arrays.copyOf(data, length));
  }

  public String toString() {
    // Bytes print as space-separated hex pairs, for example Cu[03 61 00].
    StringBuffer sb = new StringBuffer("Cu[");
    for (int i = 0; i < length; ++i)
      sb.append(i == 0 ? "" : " ")
          .append(Character.forDigit((data[i] >> 4) & 0xf, 16))
          .append(Character.forDigit(data[i] & 0xf, 16));
    return sb.append("]").toString();
  }

  private void ensure(int n) {
    // Capacity at least doubles, so a run of appends copies in linear time overall.
    if (length + n > data.length)
      data = Arrays.copyOf(data, Math.max(2 * data.length, length + n));
  }

  private Cu put(byte[] b, int off, int len) {
    ensure(len);
    System.arraycopy(b, off, data, length, len);
    length += len;
    return this;
  }

  private Cu putLong(byte tag, long l) {
    ensure(9);
    data[length++] = tag;
    // Flipping the sign bit makes the unsigned byte order follow the signed order: -1 becomes 7f
    // ff ff ff ff ff ff ff and 0 becomes 80 00 00 00 00 00 00 00.
    l ^= Long.MIN_VALUE;
    for (int i = 56; i >= 0; i -= 8)
      data[length++] = (byte) (l >>> i);
    return this;
  }

  private void putInt(int n) {
    ensure(4);
    for (int i = 24; i >= 0; i -= 8)
      data[length++] = (byte) (n >>> i);
  }

  private int intAt(int p) {
    int n = 0;
    for (int i = 0; i < 4; ++i)
      n = (n << 8) | (data[p + i] & 0xff);
    return n;
  }

  /*
      Answer the offset after the tag of the element at offset, which
      must have the tag given.
  */
  private int start(int offset, byte tag) {
    // Checking against length keeps stale bytes beyond it from being taken as a tag.
    if (offset >= length || data[offset] != tag)
      throw new IllegalArgumentException(
          "no element of type " + tag + " at " + offset + " in " + this);
    return offset + 1;
  }

}
