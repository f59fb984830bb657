package de.cm.osm2po.primitives;

import java.util.HashMap;

/**
 * Maps longs to longs; an absent key reads as Long.MIN_VALUE.
 */
public class LongLongHashMap extends HashMap<Long, Long> {

    public LongLongHashMap(int capacity) {
        super(capacity);
    }

    public long get(long key) {
        return getOrDefault(key, Long.MIN_VALUE);
    }

    public void put(long key, long value) {
        super.put(key, value);
    }

    public long getSize() {
        return size();
    }
}
