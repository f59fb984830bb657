/*
 * One long, written as eight big-endian bytes; getLong returns the value last read.
 */
package de.cm.osm2po.primitives;

public class VarLong implements Var<VarLong> {

    private long value;

    public long getLong() {
        return value;
    }

    @Override
    public VarLong readFromStream(InStream inStream) {
        value = inStream.readLong();
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeLong(value);
    }
}
