package de.cm.osm2po.routing;

/**
 * The PoiRouter for an {@link OverlayGraph}: sources and targets may lie on edges.
 */
public class OvlPoiRouter extends PoiRouter implements OverlayAware {
}
