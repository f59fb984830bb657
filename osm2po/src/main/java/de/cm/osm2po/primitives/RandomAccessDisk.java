/*
 * Wraps a RandomAccessFile with its own read and write positions. Each read or write seeks to its
 * position first, so reads and writes can interleave without moving each other. skip and
 * setReadIndex only move the read position, isEof compares it with the file length, and clear
 * truncates the file. IOExceptions are rethrown as RuntimeExceptions.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random access on a file, read-only or read-write.
 */
public class RandomAccessDisk implements RandomAccess {

    private final RandomAccessFile raf;
    private long readIndex;
    private long writeIndex;

    public RandomAccessDisk(File file, boolean readOnly) {
        try {
            raf = new RandomAccessFile(file, readOnly ? "r" : "rw");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte readByte() {
        byte[] b = new byte[1];
        // A read at end of file gives 0 bytes, reported as end of stream.
        if (readBytes(b) < 1) {
            throw new RuntimeException("Unexpected end of stream");
        }
        return b[0];
    }

    @Override
    public int readBytes(byte[] buf) {
        try {
            // Seeking every time is needed because a write in between moves the file pointer.
            raf.seek(readIndex);
            // read returns -1 at end of file; clamping to 0 leaves readIndex where it was.
            int n = Math.max(0, raf.read(buf));
            readIndex += n;
            return n;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void skip(long n) {
        // May move past the end of the file; later reads then return 0, and isEof is true.
        readIndex += n;
    }

    @Override
    public long getReadIndex() {
        return readIndex;
    }

    @Override
    public void setReadIndex(long index) {
        readIndex = index;
    }

    @Override
    public boolean isEof() {
        try {
            return readIndex >= raf.length();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeByte(byte b) {
        writeBytes(new byte[] {b}, 1);
    }

    @Override
    public void writeBytes(byte[] buf, int len) {
        try {
            // A write past the current end makes the file longer.
            raf.seek(writeIndex);
            raf.write(buf, 0, len);
            writeIndex += len;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long getWriteIndex() {
        return writeIndex;
    }

    /**
     * Only this class offers it; RandomAccess does not declare it.
     */
    public void setWriteIndex(long index) {
        writeIndex = index;
    }

    @Override
    public void clear() {
        try {
            // Both positions go back to 0 together with the truncation.
            raf.setLength(0);
            readIndex = writeIndex = 0;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        try {
            raf.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
