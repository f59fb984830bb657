package de.cm.osm2po.primitives;

/**
 * Big-endian binary input. Failures are thrown as RuntimeExceptions.
 */
public interface InStream {

    byte readByte();

    default int readInt() {
        return ((readByte() & 0xff) << 24) | ((readByte() & 0xff) << 16)
                | ((readByte() & 0xff) << 8) | (readByte() & 0xff);
    }

    default long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    /**
     * Fills buf as far as data is left.
     * @return the number of bytes read
     */
    int readBytes(byte[] buf);

    void skip(long n);

    /**
     * @return the absolute position of the next byte to read
     */
    long getReadIndex();

    boolean isEof();

    void close();
}
