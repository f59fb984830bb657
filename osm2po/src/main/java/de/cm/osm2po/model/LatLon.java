package de.cm.osm2po.model;

/**
 * A position packed into one long: latitude and longitude in 1e-7 degrees, latitude in the upper
 * int, longitude in the lower one. Equal positions give equal coords.
 */
public class LatLon {

    protected long coord = Long.MIN_VALUE;

    public LatLon() {
    }

    public LatLon(double lat, double lon) {
        setLatLon(lat, lon);
    }

    public static long toCoord(double lat, double lon) {
        return ((long) (int) Math.round(lat * 1e7) << 32) | ((int) Math.round(lon * 1e7) & 0xffffffffL);
    }

    public static double latOf(long coord) {
        return ((int) (coord >> 32)) / 1e7;
    }

    public static double lonOf(long coord) {
        return ((int) coord) / 1e7;
    }

    public void setLatLon(double lat, double lon) {
        coord = toCoord(lat, lon);
    }

    public void setCoord(long coord) {
        this.coord = coord;
    }

    public long getCoord() {
        return coord;
    }

    public double getLat() {
        return latOf(coord);
    }

    public double getLon() {
        return lonOf(coord);
    }

    @Override
    public String toString() {
        return getLat() + "," + getLon();
    }
}
