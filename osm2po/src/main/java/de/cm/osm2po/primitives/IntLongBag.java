package de.cm.osm2po.primitives;

/**
 * Lists in lists? Join tables in memory, keys and values are kept in parallel arrays!
 * Long+Long -> Bag of Longs
 * Long+Int -> Bag of Ints
 * Int+Long -> Bag of Longs
 * Int+Int -> Bag of Ints
 */
public class IntLongBag {

  private LongArray values = new LongArray();
  /**
   * values is the swap partner, so sorting keys carries each value along.
   */
  private IntArray keys = new IntArray(values);

  public static final long NULLVALUE = Long.MIN_VALUE;
  private long size;

  public IntLongBag() {
  }
  public long getSize() {
    return size;
  }

  public void clear() {
    keys.clear();
    values.clear();
    size = 0;
  }

  public IntArray getKeys() {
    return keys;
  }
  public LongArray getValues() {
    return values;
  }

  public void add(int key, long value) {
    keys.set(size, key);
    values.set(size, value);
    size++;
  }

  public long get(int key) {
    long idx = keys.searchAny(key);
    // A miss returns Long.MIN_VALUE (NULLVALUE), the same as a stored MIN_VALUE.
    if (LongArray.NOTFOUND == idx) return Long.MIN_VALUE;
    return values.get(idx);
  }

  public long[] getAll(int key) {
    long[] idxs = keys.searchAll(key);
    // No match gives null, not an empty array.
    if (null == idxs) return null;
    long[] vals = new long[idxs.length];
    for (int i = 0; i < idxs.length; i++) {
      vals[i] = values.get(idxs[i]);
    }
    return vals;
  }

  /**
   * Reads by position, not by key.
   */
  public long getAt(long idx) {
    return values.get(idx);
  }

  // Sorting the keys swaps the values along.
  public void sort() {
    keys.sort();
  }
}
