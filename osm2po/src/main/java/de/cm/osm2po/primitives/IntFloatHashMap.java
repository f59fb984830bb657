/*
 * Stores int keys with float values as an int count followed by each key and the float's int bit
 * pattern. Reading clears the map first, so it then holds exactly what was written.
 */
package de.cm.osm2po.primitives;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps ints to floats, written as the count and the pairs.
 */
public class IntFloatHashMap extends HashMap<Integer, Float> implements Var<IntFloatHashMap> {

    @Override
    public IntFloatHashMap readFromStream(InStream inStream) {
        clear();
        for (int n = inStream.readInt(); n > 0; n--) {
            // The value travels as its int bit pattern, so it comes back as the same float.
            put(inStream.readInt(), Float.intBitsToFloat(inStream.readInt()));
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(size());
        for (Map.Entry<Integer, Float> e : entrySet()) {
            outStream.writeInt(e.getKey());
            outStream.writeInt(Float.floatToIntBits(e.getValue()));
        }
    }
}
