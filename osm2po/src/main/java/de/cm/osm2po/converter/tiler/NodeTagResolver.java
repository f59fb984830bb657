/*
 * Node resolvers add a coordinate callback and queries for level crossings, barriers and an extra
 * value.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.primitives.Var;

public interface NodeTagResolver extends TagResolver {

    void onCoordinate(double lat, double lon);

    boolean isLevelCrossing();

    boolean isBarrier();

    Var<?> getAny();
}
