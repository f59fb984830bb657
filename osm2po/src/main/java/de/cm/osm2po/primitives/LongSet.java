/*
 * A HashSet of boxed longs whose add and contains take a primitive long, box it and delegate.
 */
package de.cm.osm2po.primitives;

import java.util.HashSet;

/**
 * A set of longs.
 */
public class LongSet extends HashSet<Long> {

    public LongSet(int capacity) {
        super(capacity);
    }

    public void add(long value) {
        super.add(value);
    }

    public boolean contains(long value) {
        return super.contains(value);
    }
}
