/*
 * Reads a file in order through one 64 KiB buffer, refilled from a FileInputStream when the read
 * position reaches the buffered limit. bufStart counts the file bytes consumed before the current
 * buffer, so bufStart plus pos gives the absolute read position. readByte, readBytes, skip and
 * isEof all refill on demand. I/O failures are rethrown as RuntimeExceptions.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered reading of a file.
 */
public class InStreamDisk implements InStream {

    private final InputStream in;
    private final byte[] buf = new byte[1 << 16];
    private int pos;
    private int limit;
    /**
     * File offset of buf[0].
     */
    private long bufStart;

    public InStreamDisk(File file) {
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean fill() {
        try {
            // The old limit is added before it is overwritten; after two full reads, bufStart is
            // 131072.
            bufStart += limit;
            pos = 0;
            // read returns -1 at end of file; clamping it to 0 keeps limit non-negative, so
            // getReadIndex stays right.
            limit = Math.max(0, in.read(buf));
            return limit > 0;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte readByte() {
        if (pos >= limit && !fill()) {
            throw new RuntimeException("Unexpected end of stream");
        }
        return buf[pos++];
    }

    @Override
    public int readBytes(byte[] dst) {
        int n = 0;
        // Stops early at end of file, so the result can be less than dst.length, and 0 only when
        // nothing is left.
        while (n < dst.length && (pos < limit || fill())) {
            int len = Math.min(dst.length - n, limit - pos);
            System.arraycopy(buf, pos, dst, n, len);
            pos += len;
            n += len;
        }
        return n;
    }

    @Override
    public void skip(long n) {
        while (n > 0 && (pos < limit || fill())) {
            int len = (int) Math.min(n, limit - pos);
            pos += len;
            n -= len;
        }
    }

    @Override
    public long getReadIndex() {
        return bufStart + pos;
    }

    @Override
    public boolean isEof() {
        // May refill the buffer, which reads ahead in the file without moving the logical
        // position.
        return pos >= limit && !fill();
    }

    @Override
    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
