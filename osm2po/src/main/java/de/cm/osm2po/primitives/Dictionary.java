package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Names with the indexes of the objects they belong to, stored sorted by name in an
 * {@link IndexRaw}, so that a name and all names starting with it are found by binary search.
 */
public class Dictionary<T> {

    private static class Entry implements Var<Entry> {
        private VarString key;
        private VarIntArray val;

        @Override
        public Entry readFromStream(InStream inStream) {
            key.readFromStream(inStream);
            val = new VarIntArray().readFromStream(inStream);
            return this;
        }

        @Override
        public void writeToStream(OutStream outStream) {
            key.writeToStream(outStream);
            val.writeToStream(outStream);
        }
    }

    private TreeMap<VarString, IntArray> names;
    private File workDir;
    private IndexRaw<Entry> index = new IndexRaw<>();

    public void create(File workDir, Log log) {
        this.workDir = workDir;
        names = new TreeMap<>();
    }

    public void add(int objectIndex, VarString name) {
        IntArray idxs = names.computeIfAbsent(name, k -> new IntArray());
        idxs.set(idxs.getSize(), objectIndex);
    }

    public void build(OutStream os) {
        index.create(workDir, null);
        for (Map.Entry<VarString, IntArray> e : names.entrySet()) {
            Entry entry = new Entry();
            entry.key = e.getKey();
            int[] ints = new int[(int) e.getValue().getSize()];
            for (int i = 0; i < ints.length; i++) {
                ints[i] = e.getValue().get(i);
            }
            entry.val = new VarIntArray(ints);
            index.push(entry);
        }
        index.build(os);
        names = null;
    }

    public void connect(RandomAccess ra) {
        index.connect(ra);
    }

    /**
     * @return the position of the first name not less than key
     */
    public int find(VarString key) {
        int lo = 0, hi = index.getIndexSize();
        VarString holder = new VarString();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            fetch(mid, holder);
            if (holder.compareTo(key) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * Reads the entry at position; its name is stored into keyHolder.
     * @return null past the end
     */
    public VarKeyVal<VarString, VarIntArray> fetch(int position, VarString keyHolder) {
        Entry entry = new Entry();
        entry.key = keyHolder;
        if (null == index.fetch(position, entry)) {
            return null;
        }
        return new VarKeyVal<>(keyHolder, entry.val);
    }

    /**
     * @return the object indexes of exactly this name, null if absent
     */
    public int[] get(VarString key) {
        VarString holder = new VarString();
        VarKeyVal<VarString, VarIntArray> kv = fetch(find(key), holder);
        return null != kv && holder.equals(key) ? kv.getVal().getInts() : null;
    }
}
