/*
 * Writes a file through a 64 KiB BufferedOutputStream. writeIndex counts bytes accepted, so
 * getWriteIndex gives the offset of the next byte even before the buffer is flushed. IOExceptions
 * are rethrown as RuntimeExceptions.
 */
package de.cm.osm2po.primitives;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered writing of a file, which is created or truncated.
 */
public class OutStreamDisk implements OutStream {

    private final OutputStream out;
    private long writeIndex;

    public OutStreamDisk(File file) {
        try {
            out = new BufferedOutputStream(new FileOutputStream(file), 1 << 16);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeByte(byte b) {
        try {
            out.write(b);
            // Counted only after the write call returned without an exception.
            writeIndex++;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeBytes(byte[] buf, int len) {
        try {
            out.write(buf, 0, len);
            writeIndex += len;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long getWriteIndex() {
        return writeIndex;
    }

    @Override
    public void close() {
        try {
            // Closing flushes the buffer; bytes still buffered reach the file only here or when
            // the buffer fills.
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
