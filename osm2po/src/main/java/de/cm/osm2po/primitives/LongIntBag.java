package de.cm.osm2po.primitives;

/**
 * Lists in lists? Join tables in memory, keys and values are kept in parallel arrays!
 * Long+Long -> Bag of Longs
 * Long+Int -> Bag of Ints
 * Int+Long -> Bag of Longs
 * Int+Int -> Bag of Ints
 */
public class LongIntBag {

  private IntArray values = new IntArray();
  /**
   * values is the swap partner, so sorting keys keeps each value beside its key.
   */
  private LongArray keys = new LongArray(values);

  public static final int NULLVALUE = Integer.MIN_VALUE;
  private long size;

  public LongIntBag() {
  }

  public long getSize() {
    return size;
  }

  public void clear() {
    keys.clear();
    values.clear();
    size = 0;
  }

  public LongArray getKeys() {
    return keys;
  }
  public IntArray getValues() {
    return values;
  }

  /**
   * Appends at position size. A later set clears the sorted flag on keys.
   */
  public void add(long key, int value) {
    keys.set(size, key);
    values.set(size, value);
    size++;
  }

  public int get(long key) {
    long idx = keys.searchAny(key);
    // A miss returns Integer.MIN_VALUE, the same as a stored MIN_VALUE.
    if (LongArray.NOTFOUND == idx) return Integer.MIN_VALUE;
    return values.get(idx);
  }

  public int[] getAll(long key) {
    long[] idxs = keys.searchAll(key);
    // No match gives null, not an empty array.
    if (null == idxs) return null;
    int[] vals = new int[idxs.length];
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
