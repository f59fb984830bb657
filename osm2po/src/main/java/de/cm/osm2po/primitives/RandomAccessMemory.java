package de.cm.osm2po.primitives;

/**
 * In-memory cache of a file section.
 */
public class RandomAccessMemory extends RandomAccessArray {
}
