/*
 * An int array written as a VarNum-coded length followed by four bytes per int; reading replaces
 * the array.
 */
package de.cm.osm2po.primitives;

public class VarIntArray implements Var<VarIntArray> {

    private int[] ints = new int[0];

    public VarIntArray() {
    }

    public VarIntArray(int[] ints) {
        // Keeps the given array itself, so later changes by the caller show through here and
        // through getInts.
        this.ints = ints;
    }

    public int[] getInts() {
        return ints;
    }

    @Override
    public VarIntArray readFromStream(InStream inStream) {
        ints = new int[(int) VarNum.readUnsigned(inStream)];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = inStream.readInt();
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        VarNum.writeUnsigned(ints.length, outStream);
        for (int i : ints) {
            outStream.writeInt(i);
        }
    }
}
