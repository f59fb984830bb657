package de.cm.osm2po.routing;

/**
 * Marks what works on an {@link OverlayGraph}, i.e. with sources and targets snapped onto edges.
 */
public interface OverlayAware {
}
