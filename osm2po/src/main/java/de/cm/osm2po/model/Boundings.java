package de.cm.osm2po.model;

/**
 * An area given as a comma separated list of coordinate pairs: two pairs span a box, three or
 * more form a polygon. Pairs are "lat,lon", or "lon,lat" if longitudeFirst.
 */
public class Boundings {

    private final LatLons ring = new LatLons();

    public Boundings(String spec, boolean longitudeFirst) {
        String[] nums = spec.trim().split("\\s*,\\s*");
        int n = nums.length / 2;
        if (n < 2 || nums.length % 2 != 0) {
            throw new IllegalArgumentException("Boundings need pairs of coordinates: '" + spec + "'");
        }
        double[] lats = new double[n];
        double[] lons = new double[n];
        for (int i = 0; i < n; i++) {
            lats[i] = Double.parseDouble(nums[2 * i + (longitudeFirst ? 1 : 0)]);
            lons[i] = Double.parseDouble(nums[2 * i + (longitudeFirst ? 0 : 1)]);
        }
        if (2 == n) {
            lats = new double[] {lats[0], lats[0], lats[1], lats[1]};
            lons = new double[] {lons[0], lons[1], lons[1], lons[0]};
        }
        for (int i = 0; i < lats.length; i++) {
            ring.append(LatLon.toCoord(lats[i], lons[i]));
        }
    }

    public boolean contains(double lat, double lon) {
        return ring.contains(lat, lon);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Boundings");
        for (long c : ring.getCoords()) {
            sb.append(' ').append(new LatLon(LatLon.latOf(c), LatLon.lonOf(c)));
        }
        return sb.toString();
    }
}
