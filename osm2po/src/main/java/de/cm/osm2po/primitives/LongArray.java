/*
 * Stores up to 2^32 longs by index in fixed blocks that are allocated lazily, so a sparse index
 * range only costs memory for blocks actually written. Unset positions read as NULLVALUE, and the
 * size is the highest written index plus one. A sorted flag chooses between binary and linear
 * search, and any set clears it again. Every swap, including each one made while sorting, is
 * passed on to an optional Swappable, which lets a parallel array be reordered in step with this
 * one.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

public final class LongArray implements Swappable {

  // Something smaller than 34359738368 (32GB)?
  private static final long MAXMEM = 34359738368l;

  private static final int TYPELEN = Long.SIZE >>> 3;
  private static final int BLOCKBITS = 17;

  private static final int BLOCKSIZE = 1 << BLOCKBITS;
  private static final int BLOCKMASK = BLOCKSIZE - 1;

  /**
   * An index is split into a slot number (the high bits) and a position inside that slot's block
   * (the low 17 bits).
   */
  private static final int SLOTSIZE = Short.MAX_VALUE + 1;

  public static final long NOTFOUND = Long.MIN_VALUE;

  // Highest index in use, -1 if empty.
  private long maxIdx = -1;

  // Blocks of longs, allocated lazily.
  private long[][] slots = new long[SLOTSIZE][];

  private boolean isSorted = false;

  /**
   * Receives every swap made here, so a parallel array stays aligned while this one is sorted.
   */
  private Swappable swappable;

  public LongArray(Swappable swappable) {
    this.swappable = swappable;
  }

  public LongArray() {
  }

  /* aka truncate, set size to 0 */
  public void clear() {
    for (int i = 0; i < SLOTSIZE; i++) {
      slots[i] = null;
    }
    maxIdx = -1;
    isSorted = false;
  }

  public void push(long value) {
    set(maxIdx +1, value);
  }

  public void push(LongArray longArray) {
    long n = longArray.getSize();
    for (long i = 0; i < n; i++) {
      push(longArray.get(i));
    }
  }

  public boolean contains(long value) {
    return NOTFOUND != searchAny(value);
  }

  public static final long NULLVALUE = Long.MIN_VALUE;

  public void set(long idx, long value) {
    if (idx < 0) {
      throw new ArrayIndexOutOfBoundsException("" + idx);
    }
    // For example, index 131075 maps to slot 1 and block position 3.
    int slotIdx = (int) (idx >>> BLOCKBITS);
    long[] block = slots[slotIdx];
    if (null == block) {
      // Writing NULLVALUE into an unallocated block changes nothing, because reads there already
      // return NULLVALUE; maxIdx is left as it is.
      if (NULLVALUE == value) return;
      block = new long[BLOCKSIZE];
      Arrays.fill(block, NULLVALUE);
      slots[slotIdx] = block;
    }
    if (idx > maxIdx) {
      maxIdx = idx; // update max
    }
    int blockIdx = (int) (idx & BLOCKMASK);
    block[blockIdx] = value;
    // Swaps made by quicksort also pass through here, which is why sort sets the flag only after
    // it finishes.
    isSorted = false; // something may not be sorted anymore ;)
  }

  public long get(long idx) {
    if (idx < 0) {
      throw new ArrayIndexOutOfBoundsException("" + idx);
    }

    int slotIdx = (int) (idx >>> BLOCKBITS);
    long[] block = slots[slotIdx];
    if (null == block) {
      return NULLVALUE;
    }
    int blockIdx = (int) (idx & BLOCKMASK);
    return block[blockIdx];
  }

  public long getSize() {
    return maxIdx +1;
  }


  public synchronized void sort() {
    quicksort(0, maxIdx);
    isSorted = true;
  }


  // Quick sort it is.
  private void quicksort(long low, long high) {
    long i = low, j = high;
    // Reading the pivot by value before the loop keeps it fixed while the swaps move elements
    // around.
    long pivot = get(low + (high-low)/2);
    while (i <= j) {
      while (get(i) < pivot) i++;
      while (get(j) > pivot) j--;
      if (i <= j) {
        swap(i, j);
        i++; j--;
      }
    }
    if (low < j) quicksort(low, j);
    if (i < high) quicksort(i, high);
  }


  /**
   * Removes all duplicates. Implicitly sorts the underlying array.
   */
  public void shrinkToSet() {
    // With zero or one element there can be no duplicates.
    if (maxIdx <= 0) return;
    if (!isSorted) {
      sort();
    }
    long lastWriteIdx = -1;
    long lastWrittenVal = NULLVALUE;
    for (long idx = 0; idx <= maxIdx; idx++) {
      long val = get(idx);
      // Since the data is sorted, only a value strictly greater than the last kept one is new; for
      // example, 3,3,7 is compacted to 3,7 with maxIdx 1.
      if (val > lastWrittenVal) {
        lastWriteIdx++;
        lastWrittenVal = val;
        set(lastWriteIdx, lastWrittenVal);
      }
    }
    maxIdx = lastWriteIdx;
    // Blocks after the one that holds the new last index are released, stopping at the first slot
    // that was never allocated.
    int slotIdx = (int) (lastWriteIdx >>> BLOCKBITS);
    // clear unused slots
    for (int i = slotIdx +1; i < slots.length && null != slots[i]; i++) {
      slots[i] = null;
    }
    isSorted = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void swap(long i, long j) {
    long tmp = get(i);
    set(i, get(j));
    set(j, tmp);
    if (null != swappable) {
      swappable.swap(i, j);
    }
  }

  /**
   * Search for a value. May be slow, as the search depends on unknow number of search steps.
   * @param searchValue Value to find.
   * @return Any index where the value occurs or NOTFOUND if not found.
   */
  public final long searchAny(long searchValue) {
    // Use binary search, it's much faster:
    if (isSorted) {
      // This is valid only while isSorted holds, which every set after a sort clears.
      return binarySearch(searchValue, 0, maxIdx);
    // Less performant linear search.
    } else {
      for (long i = 0; i <= maxIdx; i++) {
        if (get(i) == searchValue) {
          return i;
        }
      }
      return NOTFOUND;
    }
  }

  public long[] toPrimitive() {
    if (maxIdx >= Integer.MAX_VALUE) {
      throw new IllegalStateException("Index exceeds int range " + maxIdx);
    }
    long[] arr = new long[(int) (maxIdx +1)];

    int maxSlotIdx = (int) (maxIdx >>> BLOCKBITS);
    int writeIdx = 0;
    // Whole blocks are copied except the last one, and never-allocated blocks are filled with
    // NULLVALUE.
    for (int i = 0; i < maxSlotIdx; i++) {
      if (null == slots[i]) {
        Arrays.fill(arr, writeIdx, writeIdx + BLOCKSIZE, NULLVALUE);
      } else {
        System.arraycopy(slots[i], 0, arr, writeIdx, BLOCKSIZE);
      }
      writeIdx += BLOCKSIZE;
    }
    // Partial last block gets copied.
    if (writeIdx <= maxIdx) {
      System.arraycopy(slots[maxSlotIdx], 0, arr, writeIdx, (int) (maxIdx - writeIdx +1));
    }
    return arr;
  }

  public final long[] searchAll(long searchValue) {
    if (isSorted) {
      long anyIndex = searchAny(searchValue);
      if (NOTFOUND == anyIndex) {
        return null;
      }
      // Equal values sit next to each other once sorted, so the index found is widened both ways;
      // for example, searching 5 in 2,5,5,5,9 returns 1,2,3.
      long left = anyIndex;
      long right = anyIndex;

      // Find first.
      while(left > 0 && get(left -1) == searchValue) {
        left--;
      }
      // Find last.
      while(right < maxIdx && get(right +1) == searchValue) {
        right++;
      }
      long[] retArr = new long[(int) (right - left +1)];
      for (long i = left; i <= right; i++) {
        retArr[(int) (i - left)] = i;
      }
      return retArr;
    } else {
      // This is not sorted so here we go with ugly recalloc...
      long[] retArr = new long[10];
      int retArrSize = 0;
      for (long i = 0; i <= maxIdx; i++) {
        if (searchValue == get(i)) {
          if (retArrSize == retArr.length) {
            retArr = Arrays.copyOf(retArr, retArr.length * 2);
          }
          retArr[retArrSize++] = i;
        }
      }
      if (0 == retArrSize) {
        return null;
      }
      return Arrays.copyOf(retArr, retArrSize);

    }
  }

  private final long binarySearch(long searchValue, long left, long right) {
    if (right < left) return LongArray.NOTFOUND;
    // The unsigned shift halves the sum without risking a negative midpoint.
    long mid = (left + right) >>> 1;
    long midVal = get(mid);
    if (searchValue > midVal) {
      return binarySearch(searchValue, mid +1, right);
    } else if (searchValue < midVal) {
      return binarySearch(searchValue, left, mid -1);
    }
    return mid;
  }
}
