/*
 * A HashSet of boxed ints with primitive add and contains overloads, stored as an int count
 * followed by the values. readFromStream clears the set before reading, so earlier content does
 * not survive.
 */
package de.cm.osm2po.primitives;

import java.util.HashSet;

/**
 * A set of ints, written as the count and the values.
 */
public class IntSet extends HashSet<Integer> implements Var<IntSet> {

    public IntSet() {
    }

    public IntSet(int capacity) {
        super(capacity);
    }

    /**
     * The boolean result of super.add is dropped, so callers can't tell whether the value was new.
     */
    public void add(int value) {
        super.add(value);
    }

    public boolean contains(int value) {
        return super.contains(value);
    }

    @Override
    public IntSet readFromStream(InStream inStream) {
        clear();
        for (int n = inStream.readInt(); n > 0; n--) {
            add(inStream.readInt());
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(size());
        for (int value : this) {
            outStream.writeInt(value);
        }
    }
}
