/*
 * Keeps bytes in a doubling array with separate read and write positions. size is the end of the
 * furthest byte written, so rewriting earlier bytes never shrinks it, and reads stop at size. As a
 * Var it writes an int length and the bytes, and reading replaces its content.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Random access on a growing byte array in memory.
 */
public class RandomAccessArray implements RandomAccess, Var<RandomAccessArray> {

    private byte[] data = new byte[256];
    private int size;
    private int readIndex;
    private int writeIndex;

    @Override
    public byte readByte() {
        if (readIndex >= size) {
            throw new RuntimeException("Unexpected end of stream");
        }
        return data[readIndex++];
    }

    @Override
    public int readBytes(byte[] buf) {
        // Clamped to 0 when readIndex lies past size, for example after setReadIndex beyond the
        // end.
        int n = Math.max(0, Math.min(buf.length, size - readIndex));
        System.arraycopy(data, readIndex, buf, 0, n);
        readIndex += n;
        return n;
    }

    @Override
    public void skip(long n) {
        // Skipping stops at size, so isEof is then true.
        readIndex = (int) Math.min(size, readIndex + n);
    }

    @Override
    public long getReadIndex() {
        return readIndex;
    }

    @Override
    public void setReadIndex(long index) {
        readIndex = (int) index;
    }

    @Override
    public boolean isEof() {
        return readIndex >= size;
    }

    @Override
    public void writeByte(byte b) {
        if (writeIndex >= data.length) {
            // Doubling keeps growth amortized; the bound of writeIndex + 1 makes sure the next
            // byte fits.
            data = Arrays.copyOf(data, Math.max(data.length * 2, writeIndex + 1));
        }
        data[writeIndex++] = b;
        size = Math.max(size, writeIndex);
    }

    @Override
    public void writeBytes(byte[] buf, int len) {
        if (writeIndex + len > data.length) {
            // With length 256, writeIndex 200 and len 400, the array grows to 600.
            data = Arrays.copyOf(data, Math.max(data.length * 2, writeIndex + len));
        }
        System.arraycopy(buf, 0, data, writeIndex, len);
        writeIndex += len;
        size = Math.max(size, writeIndex);
    }

    @Override
    public long getWriteIndex() {
        return writeIndex;
    }

    @Override
    public void clear() {
        data = new byte[256];
        size = readIndex = writeIndex = 0;
    }

    @Override
    public void close() {
    }

    @Override
    public RandomAccessArray readFromStream(InStream inStream) {
        clear();
        byte[] buf = new byte[inStream.readInt()];
        inStream.readBytes(buf);
        writeBytes(buf, buf.length);
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(size);
        // Writes only the first size bytes, not the spare capacity.
        outStream.writeBytes(data, size);
    }
}
