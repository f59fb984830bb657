package de.cm.osm2po.primitives;

/**
 * Big-endian binary output. Failures are thrown as RuntimeExceptions.
 */
public interface OutStream {

    void writeByte(byte b);

    default void writeInt(int i) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeByte((byte) (i >>> shift));
        }
    }

    default void writeLong(long l) {
        writeInt((int) (l >>> 32));
        writeInt((int) l);
    }

    void writeBytes(byte[] buf, int len);

    /**
     * @return the number of bytes written so far
     */
    long getWriteIndex();

    void close();
}
