/*
 * A short array written as a VarNum-coded count followed by two bytes per short, high byte first.
 */
package de.cm.osm2po.primitives;

public class VarShortArray implements Var<VarShortArray> {

    private short[] shorts = new short[0];

    @Override
    public VarShortArray readFromStream(InStream inStream) {
        shorts = new short[(int) VarNum.readUnsigned(inStream)];
        for (int i = 0; i < shorts.length; i++) {
            // The low byte is masked so its sign does not spread; the high byte keeps the sign.
            // Bytes 0xFF and 0x80 give -128.
            shorts[i] = (short) ((inStream.readByte() << 8) | (inStream.readByte() & 0xff));
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        VarNum.writeUnsigned(shorts.length, outStream);
        for (short s : shorts) {
            outStream.writeByte((byte) (s >> 8));
            outStream.writeByte((byte) s);
        }
    }
}
