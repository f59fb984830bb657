/*
 * Streams a BitSet as a varint byte count followed by the BitSet's little-endian bytes.
 */
package de.cm.osm2po.primitives;

import java.util.BitSet;

/**
 * Bits by index, written as the length in bytes and the bytes.
 */
public class BooleanArray implements Var<BooleanArray> {

    private BitSet bits = new BitSet();

    @Override
    public BooleanArray readFromStream(InStream inStream) {
        byte[] buf = new byte[(int) VarNum.readUnsigned(inStream)];
        inStream.readBytes(buf);
        bits = BitSet.valueOf(buf);
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        // toByteArray drops trailing zero bytes, so an empty set writes only the count 0.
        byte[] buf = bits.toByteArray();
        VarNum.writeUnsigned(buf.length, outStream);
        outStream.writeBytes(buf, buf.length);
    }
}
