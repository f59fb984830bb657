package de.cm.osm2po.primitives;

/**
 * Lists in lists? Join tables in memory, keys and values are kept in parallel arrays!
 * Long+Long -> Bag of Longs
 * Long+Int -> Bag of Ints
 * Int+Long -> Bag of Longs
 * Int+Int -> Bag of Ints
 */
public class LongLongBag {

  private LongArray values = new LongArray();
  /**
   * values is the swap partner and moves with keys on sort.
   */
  private LongArray keys = new LongArray(values);

  public static final long NULLVALUE = Long.MIN_VALUE;
  private long size;

  public LongLongBag() {
  }
  public long getSize() {
    return size;
  }

  public void clear() {
    keys.clear();
    values.clear();
    size = 0;
  }

  /**
   * Appends at position size. Adding after sort() makes lookups linear again.
   */
  public void add(long key, long value) {
    keys.set(size, key);
    values.set(size, value);
    size++;
  }

  public long get(long key) {
    long idx = keys.searchAny(key);
    // A miss returns Long.MIN_VALUE, the same as a stored MIN_VALUE.
    if (LongArray.NOTFOUND == idx) return Long.MIN_VALUE;
    return values.get(idx);
  }

  public long[] getAll(long key) {
    long[] idxs = keys.searchAll(key);
    // No match gives null, not an empty array.
    if (null == idxs) return null;
    long[] vals = new long[idxs.length];
    for (int i = 0; i < idxs.length; i++) {
      vals[i] = values.get(idxs[i]);
    }
    return vals;
  }

  // Sorting the keys swaps the values along.
  public void sort() {
    keys.sort();
  }
}
