package de.cm.osm2po.primitives;

/**
 * Lists in lists? Join tables in memory, keys and values are kept in parallel arrays!
 * Long+Long -> Bag of Longs
 * Long+Int -> Bag of Ints
 * Int+Long -> Bag of Longs
 * Int+Int -> Bag of Ints
 */
public class IntIntBag implements Var<IntIntBag> {

  private IntArray values = new IntArray();
  /**
   * keys gets values as its swap partner, so sorting keys moves each value with its key and both
   * arrays stay aligned by index.
   */
  private IntArray keys = new IntArray(values);

  public static final int NULLVALUE = Integer.MIN_VALUE;
  private long size;

  public IntIntBag() {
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
  public IntArray getValues() {
    return values;
  }

  /**
   * Appends at position size. Adding after sort() sends lookups back to the linear scan, since any
   * set clears the sorted flag.
   */
  public void add(int key, int value) {
    keys.set(size, key);
    values.set(size, value);
    size++;
  }

  public int get(int key) {
    long idx = keys.searchAny(key);
    // A miss returns Integer.MIN_VALUE, the same as NULLVALUE, so a stored MIN_VALUE looks like a
    // missing key.
    if (LongArray.NOTFOUND == idx) return Integer.MIN_VALUE;
    return values.get(idx);
  }

  public int[] getAll(int key) {
    long[] idxs = keys.searchAll(key);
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

  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeLong(size);
    keys.writeToStream(outStream);
    values.writeToStream(outStream);
  }

  @Override
  public IntIntBag readFromStream(InStream inStream) {
    // Reads in the order writeToStream writes: size, keys, values.
    size = inStream.readLong();
    keys.readFromStream(inStream);
    values.readFromStream(inStream);
    return this;
  }
}
