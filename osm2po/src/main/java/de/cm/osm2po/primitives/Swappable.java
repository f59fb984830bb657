package de.cm.osm2po.primitives;

/**
 * Swaps two positions; a sorted array calls its partner to keep parallel arrays aligned.
 */
public interface Swappable {

    void swap(long i, long j);
}
