/*
 * Great circle math on a sphere of mean Earth radius. calcDistance gives the haversine distance
 * between two points. computeGreatCircleLineFraction uses that distance as an angle to weight the
 * two points' unit vectors and find a point between them.
 */
package de.cm.osm2po.misc;

import de.cm.osm2po.model.LatLon;

/**
 * Distances on the sphere.
 */
public final class GeoUtils {

    /**
     * Mean Earth radius in km; every distance here comes out in km.
     */
    public static final double EARTH_RADIUS_KM = 6371.0;

    private GeoUtils() {
    }

    /**
     * @return the great circle distance in km
     */
    public static double calcDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Clamping sqrt(a) to 1 keeps asin in its domain when rounding pushes a just above 1.
        // Points 0,0 and 0,1 are about 111.19 km apart.
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /**
     * @return the point at fraction (0..1) of the great circle from point 1 to point 2
     */
    public static LatLon computeGreatCircleLineFraction(double lat1, double lon1, double lat2, double lon2, double fraction) {
        double phi1 = Math.toRadians(lat1), lambda1 = Math.toRadians(lon1);
        double phi2 = Math.toRadians(lat2), lambda2 = Math.toRadians(lon2);
        // The angle between the two points in radians.
        double d = calcDistance(lat1, lon1, lat2, lon2) / EARTH_RADIUS_KM;
        // Equal points give d 0, and sin(d) would then divide by zero below, so the start point is
        // returned.
        if (d == 0) {
            return new LatLon(lat1, lon1);
        }
        // Weights of the two points: fraction 0 gives a 1 and b 0, the first point; 1 gives the
        // second point; 0.5 gives the midpoint.
        double a = Math.sin((1 - fraction) * d) / Math.sin(d);
        double b = Math.sin(fraction * d) / Math.sin(d);
        double x = a * Math.cos(phi1) * Math.cos(lambda1) + b * Math.cos(phi2) * Math.cos(lambda2);
        double y = a * Math.cos(phi1) * Math.sin(lambda1) + b * Math.cos(phi2) * Math.sin(lambda2);
        double z = a * Math.sin(phi1) + b * Math.sin(phi2);
        // Latitude comes from z against the equatorial length, and longitude from atan2, in
        // -180..180.
        return new LatLon(Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))), Math.toDegrees(Math.atan2(y, x)));
    }
}
