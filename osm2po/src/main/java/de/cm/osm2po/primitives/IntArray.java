/*
 * Holds ints in an array that grows on set. Cells between the old end and a new index are filled
 * with NULLVALUE, and size is one past the highest index set. sort runs a quicksort whose swaps go
 * through swap, which passes each swap to an optional Swappable partner so a parallel array keeps
 * the same order. The sorted flag lets searchAny use a binary search, and any set clears it.
 * writeToStream and readFromStream keep size, flag and values.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Growing array of ints; the int counterpart of {@link LongArray}. Unset cells read as NULLVALUE.
 */
public final class IntArray implements Swappable, Var<IntArray> {

    /**
     * Returned by get for cells never set and for indexes at or beyond size.
     */
    public static final int NULLVALUE = Integer.MIN_VALUE;

    private int[] values = new int[0];
    private long size;
    private boolean isSorted;
    private Swappable swappable;

    public IntArray() {
    }

    public IntArray(Swappable swappable) {
        this.swappable = swappable;
    }

    public void clear() {
        values = new int[0];
        size = 0;
        isSorted = false;
    }

    public long getSize() {
        return size;
    }

    public void set(long idx, int value) {
        if (idx < 0 || idx >= Integer.MAX_VALUE) {
            throw new ArrayIndexOutOfBoundsException("" + idx);
        }
        if (idx >= values.length) {
            int oldLen = values.length;
            // Growth doubles the length, capped just below Integer.MAX_VALUE, but always reaches
            // idx + 1; for example, length 4 and idx 10 give length 11.
            values = Arrays.copyOf(values, (int) Math.max(idx + 1, Math.min(Integer.MAX_VALUE - 8, oldLen * 2L)));
            // Every new cell, including any beyond idx, reads as NULLVALUE until it is set.
            Arrays.fill(values, oldLen, values.length, NULLVALUE);
        }
        values[(int) idx] = value;
        size = Math.max(size, idx + 1);
        isSorted = false;
    }

    public int get(long idx) {
        if (idx < 0) {
            throw new ArrayIndexOutOfBoundsException("" + idx);
        }
        return idx < size ? values[(int) idx] : NULLVALUE;
    }

    public synchronized void sort() {
        if (size > 1) {
            quicksort(0, size - 1);
        }
        isSorted = true;
    }

    private void quicksort(long low, long high) {
        long i = low, j = high;
        // The middle element is the pivot; i and j move toward each other, swapping pairs on the
        // wrong side, until they cross.
        int pivot = get(low + (high - low) / 2);
        while (i <= j) {
            while (get(i) < pivot) i++;
            while (get(j) > pivot) j--;
            if (i <= j) {
                swap(i, j);
                i++;
                j--;
            }
        }
        // After the crossing, low..j and i..high are sorted on their own.
        if (low < j) quicksort(low, j);
        if (i < high) quicksort(i, high);
    }

    @Override
    public void swap(long i, long j) {
        int tmp = values[(int) i];
        values[(int) i] = values[(int) j];
        values[(int) j] = tmp;
        // The partner swaps the same indexes, so data kept parallel to the values stays aligned
        // through the sort.
        if (null != swappable) {
            swappable.swap(i, j);
        }
    }

    /**
     * @return any index of the value, LongArray.NOTFOUND if absent
     */
    public long searchAny(int value) {
        if (isSorted) {
            // Among duplicates, binarySearch returns some match, not necessarily the first.
            int idx = Arrays.binarySearch(values, 0, (int) size, value);
            return idx < 0 ? LongArray.NOTFOUND : idx;
        }
        for (int i = 0; i < size; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return LongArray.NOTFOUND;
    }

    /**
     * @return all indexes of the value, null if absent
     */
    public long[] searchAll(int value) {
        long[] found = new long[0];
        long any = searchAny(value);
        if (LongArray.NOTFOUND == any) {
            return null;
        }
        long from = any, to = any;
        if (isSorted) {
            while (from > 0 && values[(int) from - 1] == value) from--;
            while (to < size - 1 && values[(int) to + 1] == value) to++;
            found = new long[(int) (to - from + 1)];
            for (long i = from; i <= to; i++) {
                found[(int) (i - from)] = i;
            }
            return found;
        }
        // Unsorted, searchAny returned the first match, so scanning on from it finds all of them;
        // the result grows by one per hit.
        for (long i = any; i < size; i++) {
            if (values[(int) i] == value) {
                found = Arrays.copyOf(found, found.length + 1);
                found[found.length - 1] = i;
            }
        }
        return found;
    }

    /**
     * Layout: size, sorted flag, values.
     */
    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeLong(size);
        outStream.writeByte((byte) (isSorted ? 1 : 0));
        for (int i = 0; i < size; i++) {
            outStream.writeInt(values[i]);
        }
    }

    @Override
    public IntArray readFromStream(InStream inStream) {
        size = inStream.readLong();
        // The flag is applied only after the values are in place.
        boolean sorted = inStream.readByte() != 0;
        values = new int[(int) size];
        for (int i = 0; i < size; i++) {
            values[i] = inStream.readInt();
        }
        isSorted = sorted;
        return this;
    }
}
