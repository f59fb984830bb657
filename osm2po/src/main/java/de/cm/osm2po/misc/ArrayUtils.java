/*
 * Static helpers that join int or long arrays and reduce an int array to its sorted distinct
 * values; each returns a new array.
 */
package de.cm.osm2po.misc;

import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * @return the values without duplicates, sorted
     */
    public static int[] intArrayDistinct(int[] a) {
        // {3, 1, 3} gives {1, 3}.
        return Arrays.stream(a).distinct().sorted().toArray();
    }

    public static long[] longArrayConcat(long[] a, long[] b) {
        // copyOf gives a's values followed by zeros for b's length, and b is then copied over
        // those zeros: {1, 2} and {3} give {1, 2, 3}.
        long[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Null arrays count as empty.
     */
    public static int[] intArrayConcat(int[]... arrays) {
        // Starting empty means that no arrays, or only nulls, give an empty array; each non-null
        // array is appended in order.
        int[] c = new int[0];
        for (int[] a : arrays) {
            if (a != null) {
                int n = c.length;
                c = Arrays.copyOf(c, n + a.length);
                System.arraycopy(a, 0, c, n, a.length);
            }
        }
        return c;
    }
}
