package com.dorsavo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.h2.mvstore.DataUtils;
import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.MVStoreException;
import org.h2.mvstore.WriteBuffer;
import org.h2.mvstore.type.BasicDataType;

/**
    <code>DorsaVo</code> is the database: an <code>ItemSpace</code> kept
    in one file.

<p>A change is seen at once by every reader of the database;
<code>commit</code> makes the changes since the last commit lasting and
leaves the file consistent, <code>rollBack</code> drops them, and so
does <code>close</code>.  The items are the keys of a map in an H2
MVStore, which writes only the changed pages on each commit.  All
methods are synchronized, so the database may be shared by threads.</p>
*/
public class DorsaVo extends ItemSpace {

  /**
   * The limit answered by getMaxItemLength.
   */
  public static final int MAX_ITEM_LENGTH = 8192;

  static final String ITEMS = "dorsavo.items";
  /**
   * Items live only as keys; every value is this one empty string.
   */
  static final ByteString NONE = new ByteString(new byte[0]);
  static final ItemType ITEM_TYPE = new ItemType();

  private MVStore store;
  private MVMap<ByteString, ByteString> items;
  private boolean writeable;

  private DorsaVo(String path, boolean writeable, boolean create)
      throws IOException {
    // With auto-commit off and no commit buffer, changes reach the file only on commit, so
    // rollBack and close can drop them.
    MVStore.Builder builder = new MVStore.Builder().fileName(path)
        .autoCommitDisabled().autoCommitBufferSize(0);
    if (!writeable)
      builder.readOnly();
    try {
      store = builder.open();
      items = store.openMap(ITEMS, new MVMap.Builder<ByteString, ByteString>()
          .keyType(ITEM_TYPE).valueType(ITEM_TYPE));
    }
    catch (MVStoreException e) {
      // MVStoreException is unchecked; it is wrapped so callers see an IOException naming the
      // file.
      throw new IOException(path + ": " + e.getMessage(), e);
    }
    this.writeable = writeable;
  }

  /**
      Open the database in the file <code>path</code>, for reading and
      writing if <code>writeable</code>, else for reading only.
  */
  public static DorsaVo open(String path, boolean writeable)
      throws IOException {
    // MVStore would create a missing file, so open checks for it first.
    if (!new File(path).isFile())
      throw new FileNotFoundException(path);
    return new DorsaVo(path, writeable, false);
  }

  /**
      Create an empty database in the new file <code>path</code> and open
      it.
  */
  public static DorsaVo create(String path, boolean writeable)
      throws IOException {
    if (new File(path).exists())
      throw new IOException("already exists: " + path);
    // Opened writeable so the empty map can be committed. It is then reopened read-only if that
    // was asked for.
    DorsaVo db = new DorsaVo(path, true, true);
    db.commit();
    if (writeable)
      return db;
    db.close();
    return open(path, false);
  }

  public synchronized int move(Cu k, int prefixLength, boolean isFirst,
      boolean forward, boolean isLast) throws IOException {
    checkOpen();
    ByteString key = k.toByteString();
    ByteString found;
    if (!forward)
      found = isFirst ? items.floorKey(key) : items.lowerKey(key);
    else if (!isLast)
      found = isFirst ? items.ceilingKey(key) : items.higherKey(key);
    else {
      // Searching from the smallest string past the prefix skips every item that starts with k.
      key = pastPrefix(key);
      found = (key == null) ? null : items.ceilingKey(key);
    }
    if (found == null)
      return -1;
    Cu cu = Cu.alloc().append(found);
    // The shared length is measured against k before k is overwritten.
    int shared = cu.compareForPrefixLength(k);
    // An item outside the prefix counts as none found, and k is left as it was.
    if (shared < prefixLength)
      return -1;
    k.copyFrom(cu);
    return shared;
  }

  public synchronized boolean exists(Cu k) throws IOException {
    checkOpen();
    return items.containsKey(k.toByteString());
  }

  public synchronized void insert(Cu k) throws IOException {
    checkWriteable();
    items.put(k.toByteString(), NONE);
  }

  public synchronized void delete(Cu k) throws IOException {
    checkWriteable();
    items.remove(k.toByteString());
  }

  public synchronized void update(Cu k, int prefixLength)
      throws IOException {
    super.update(k, prefixLength);
  }

  /**
      Answer the exact number of items from <code>c1</code> (inclusive)
      to <code>c2</code> (exclusive).
  */
  public synchronized long getMinDiff(Cu c1, Cu c2) throws IOException {
    checkOpen();
    // Key positions make the count exact. It is clamped to 0 when c2 sorts below c1.
    long n = index(c2) - index(c1);
    return (n < 0) ? 0 : n;
  }

  public long getMaxDiff(Cu c1, Cu c2) throws IOException {
    return getMinDiff(c1, c2);
  }

  public int getMaxItemLength() { return MAX_ITEM_LENGTH; }

  public boolean isWriteable() { return writeable; }

  public synchronized boolean isClosed() { return store.isClosed(); }

  /**
      Make the changes since the last commit lasting.
  */
  public synchronized void commit() throws IOException {
    checkWriteable();
    store.commit();
  }

  /**
      Drop the changes since the last commit.
  */
  public synchronized void rollBack() throws IOException {
    checkWriteable();
    store.rollback();
  }

  /**
      Drop the changes since the last commit and close the file.
  */
  public synchronized void close() throws IOException {
    // Closing twice does nothing.
    if (store.isClosed())
      return;
    // MVStore.close stores unsaved changes, so they are rolled back first to drop them.
    if (writeable)
      store.rollback();
    store.close();
  }

  public String toString() {
    return "DorsaVo[" + store.getFileStore().getFileName() + "]";
  }

  private void checkOpen() throws IOException {
    if (store.isClosed())
      throw new IOException("closed");
  }

  private void checkWriteable() throws IOException {
    checkOpen();
    if (!writeable)
      throw new IOException("not writeable");
  }

  /*
      The position of the first item not below cu.
  */
  private long index(Cu cu) {
    long i = items.getKeyIndex(cu.toByteString());
    // getKeyIndex answers -(insertion point) - 1 for an absent key, which is turned back into that
    // point.
    return (i < 0) ? -i - 1 : i;
  }

  /*
      The smallest byte string above all that start with key, or null if
      there is none.
  */
  private static ByteString pastPrefix(ByteString key) {
    byte[] b = key.getBytes();
    int n = key.length();
    // A trailing 0xff cannot be raised, so it is dropped. 41 ff ff gives 42; all 0xff gives null.
    while (n > 0 && b[n - 1] == (byte) 0xff)
      --n;
    if (n == 0)
      return null;
    ++b[n - 1];
    return new ByteString(b, 0, n);
  }

  /*
      Stores an item as its length and its bytes, and orders items as
      ByteString does.
  */
  static class ItemType extends BasicDataType<ByteString> {

    public int compare(ByteString a, ByteString b) { return a.compareTo(b); }

    /**
     * An estimate of the heap size: 24 bytes of overhead plus the content.
     */
    public int getMemory(ByteString bs) { return 24 + bs.length(); }

    public void write(WriteBuffer buffer, ByteString bs) {
      // The length prefix tells read how many bytes to take.
      buffer.putVarInt(bs.length()).put(bs.getBytes(), bs.getOffset(), bs.length());
    }

    public ByteString read(ByteBuffer buffer) {
      byte[] b = new byte[DataUtils.readVarInt(buffer)];
      buffer.get(b);
      return new ByteString(b);
    }

    public ByteString[] createStorage(int size) { return new ByteString[size]; }

  }

}
