package de.cm.osm2po.primitives;

/**
 * A stream that can be read and written at any position.
 */
public interface RandomAccess extends InStream, OutStream {

    void setReadIndex(long index);

    /**
     * Drops the content.
     */
    void clear();
}
