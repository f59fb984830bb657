package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;

import java.io.File;
import java.io.IOException;

/**
 * Objects by index. While being created, pushed objects go to a temporary file in the work dir;
 * build writes the count, one offset per object and the objects. A connected index fetches
 * single objects from a RandomAccess.
 */
public class IndexRaw<T extends Var<?>> {

    private File tmpFile;
    private OutStream tmp;
    private LongArray offsets;
    private int count;

    private RandomAccess ra;
    private long base;

    public void create(File workDir, Log log) {
        try {
            tmpFile = File.createTempFile("idx", ".2po", workDir);
            tmpFile.deleteOnExit();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        tmp = new OutStreamDisk(tmpFile);
        offsets = new LongArray();
        count = 0;
    }

    /**
     * @return the index of the object
     */
    public int push(T object) {
        offsets.push(tmp.getWriteIndex());
        object.writeToStream(tmp);
        return count++;
    }

    public int getIndexSize() {
        return count;
    }

    public void build(OutStream os) {
        tmp.close();
        os.writeInt(count);
        for (int i = 0; i < count; i++) {
            os.writeLong(offsets.get(i));
        }
        InStream in = new InStreamDisk(tmpFile);
        byte[] buf = new byte[1 << 16];
        for (int n = in.readBytes(buf); n > 0; n = in.readBytes(buf)) {
            os.writeBytes(buf, n);
        }
        in.close();
        tmpFile.delete();
    }

    /**
     * Reads the index from the current read position of ra.
     */
    public void connect(RandomAccess ra) {
        this.ra = ra;
        base = ra.getReadIndex();
        count = ra.readInt();
    }

    /**
     * Reads object index into holder.
     * @return holder, null if there is no such index
     */
    public T fetch(int index, T holder) {
        if (index < 0 || index >= count) {
            return null;
        }
        synchronized (ra) {
            ra.setReadIndex(base + 4 + 8L * index);
            long offset = ra.readLong();
            ra.setReadIndex(base + 4 + 8L * count + offset);
            holder.readFromStream(ra);
        }
        return holder;
    }
}
