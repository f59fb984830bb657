/*
 * A long array written as a VarNum-coded count followed by eight bytes per long; reading replaces
 * the array.
 */
package de.cm.osm2po.primitives;

public class VarLongArray implements Var<VarLongArray> {

    private long[] longs = new long[0];

    @Override
    public VarLongArray readFromStream(InStream inStream) {
        longs = new long[(int) VarNum.readUnsigned(inStream)];
        for (int i = 0; i < longs.length; i++) {
            longs[i] = inStream.readLong();
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        VarNum.writeUnsigned(longs.length, outStream);
        for (long l : longs) {
            outStream.writeLong(l);
        }
    }
}
