package de.cm.osm2po.primitives;

/**
 * A key with its value, as a dictionary hands them out.
 */
public class VarKeyVal<K, V> {

    private final V val;

    public VarKeyVal(K key, V val) {
        this.val = val;
    }

    public V getVal() {
        return val;
    }
}
