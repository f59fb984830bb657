/*
 * One int, written as four big-endian bytes.
 */
package de.cm.osm2po.primitives;

public class VarInt implements Var<VarInt> {

    private int value;

    @Override
    public VarInt readFromStream(InStream inStream) {
        value = inStream.readInt();
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(value);
    }
}
