/*
 * Stores int keys with int values as an int count followed by key and value pairs, in HashMap
 * iteration order. Reading clears the map first, so earlier entries do not survive.
 */
package de.cm.osm2po.primitives;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps ints to ints, written as the count and the pairs.
 */
public class IntIntHashMap extends HashMap<Integer, Integer> implements Var<IntIntHashMap> {

    @Override
    public IntIntHashMap readFromStream(InStream inStream) {
        clear();
        for (int n = inStream.readInt(); n > 0; n--) {
            // Key is read before value, in the order writeToStream writes them.
            put(inStream.readInt(), inStream.readInt());
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(size());
        for (Map.Entry<Integer, Integer> e : entrySet()) {
            outStream.writeInt(e.getKey());
            outStream.writeInt(e.getValue());
        }
    }
}
