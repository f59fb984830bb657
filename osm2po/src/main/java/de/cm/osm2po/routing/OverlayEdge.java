package de.cm.osm2po.routing;

import de.cm.osm2po.model.LatLons;

/**
 * An edge of a translated path: the graph edge it lies on, with the geometry, km and hours of the
 * part passed, in the direction of travel.
 */
public class OverlayEdge {

    private final int edgeIdx;
    private final LatLons geometry;
    private final double km;
    private final double h;

    public OverlayEdge(int edgeIdx, LatLons geometry, double km, double h) {
        this.edgeIdx = edgeIdx;
        this.geometry = geometry;
        this.km = km;
        this.h = h;
    }

    public int getEdgeIdx() {
        return edgeIdx;
    }

    public LatLons getGeometry() {
        return geometry;
    }

    public double getKm() {
        return km;
    }

    public double getH() {
        return h;
    }
}
