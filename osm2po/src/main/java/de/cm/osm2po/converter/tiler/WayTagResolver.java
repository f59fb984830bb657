package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.primitives.Var;

/**
 * Way variant of TagResolver.
 */
public interface WayTagResolver extends TagResolver {

    /**
     * @return free text stored with the way, may be null
     */
    String getMeta();

    Var<?> getAny();

    /**
     * @return 0 both directions, 1 one-way, -1 one-way against the node order, -2 one-way of an
     *         unknown kind, 2 roundabout
     */
    int getOneWayType();

    int getSpeedInKmh();

    int getValue();

    boolean isShuttleTrain();

    boolean isPolygon();

    boolean isRoundabout();

    boolean isBridge();

    boolean isTunnel();
}
