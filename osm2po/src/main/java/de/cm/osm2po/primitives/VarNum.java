package de.cm.osm2po.primitives;

/**
 * Unsigned number written in 7-bit groups, low group first; the high bit of a byte says that
 * another byte follows. Small numbers take one byte.
 */
public class VarNum implements Var<VarNum> {

    private long value;

    public static void writeUnsigned(long value, OutStream os) {
        while ((value & ~0x7fL) != 0) {
            os.writeByte((byte) ((value & 0x7f) | 0x80));
            value >>>= 7;
        }
        os.writeByte((byte) value);
    }

    public static long readUnsigned(InStream is) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = is.readByte();
            value |= (long) (b & 0x7f) << shift;
            if (b >= 0) {
                return value;
            }
        }
    }

    @Override
    public VarNum readFromStream(InStream inStream) {
        value = readUnsigned(inStream);
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        writeUnsigned(value, outStream);
    }
}
