/*
 * Holds an axis-aligned latitude/longitude box, built from two corners or from the extent of a
 * ring, and tests points and rings against it with inclusive edges.
 */
package de.cm.osm2po.model;

/**
 * A box between two corners.
 */
public class Bounding {

    private final double minLat;
    private final double minLon;
    private final double maxLat;
    private final double maxLon;

    /**
     * The corners may come in any order; Bounding(10, 5, 2, 8) gives minLat 2, minLon 5, maxLat
     * 10, maxLon 8.
     */
    public Bounding(double lat1, double lon1, double lat2, double lon2) {
        minLat = Math.min(lat1, lat2);
        minLon = Math.min(lon1, lon2);
        maxLat = Math.max(lat1, lat2);
        maxLon = Math.max(lon1, lon2);
    }

    public Bounding(LatLons ring) {
        // Starting from the inverted extremes lets the first coord replace all four; an empty ring
        // keeps them, leaving minLat 90 above maxLat -90, so contains is false for every point.
        double lat1 = 90, lon1 = 180, lat2 = -90, lon2 = -180;
        for (long c : ring.getCoords()) {
            lat1 = Math.min(lat1, LatLon.latOf(c));
            lat2 = Math.max(lat2, LatLon.latOf(c));
            lon1 = Math.min(lon1, LatLon.lonOf(c));
            lon2 = Math.max(lon2, LatLon.lonOf(c));
        }
        minLat = lat1;
        minLon = lon1;
        maxLat = lat2;
        maxLon = lon2;
    }

    public boolean contains(double lat, double lon) {
        return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
    }

    public boolean contains(LatLon latLon) {
        return contains(latLon.getLat(), latLon.getLon());
    }

    /**
     * An empty ring yields true, since no coord can fail the test.
     */
    public boolean contains(LatLons ring) {
        for (long c : ring.getCoords()) {
            if (!contains(LatLon.latOf(c), LatLon.lonOf(c))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "[" + minLat + "," + minLon + " - " + maxLat + "," + maxLon + "]";
    }
}
