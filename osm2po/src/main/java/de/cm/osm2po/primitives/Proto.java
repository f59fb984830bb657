package de.cm.osm2po.primitives;

/**
 * A value that can be copied and reset.
 */
public interface Proto<T> {

    T copy();

    T clear();
}
