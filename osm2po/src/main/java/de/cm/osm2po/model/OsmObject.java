/*
 * Common accessors for id, clazz, flags and name, implemented by OsmNode and OsmRelation on top of
 * Var stream support.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

/**
 * Base-value-object for OpenStreetMap-values.
 */
public interface OsmObject<T> extends Var<T> {
    public long getId();

    public byte getClazz();

    public int getFlags();

    public VarString getName();
}
