package de.cm.osm2po.model;

/**
 * An area given as a comma separated list of coordinate pairs: two pairs span a box, three or
 * more form a polygon. Pairs are "lat,lon", or "lon,lat" if longitudeFirst.
 */
public class Boundings {

    private final double[] lats;
    private final double[] lons;

    public Boundings(String spec, boolean longitudeFirst) {
        String[] nums = spec.trim().split("\\s*,\\s*");
        int n = nums.length / 2;
        if (n < 2 || nums.length % 2 != 0) {
            throw new IllegalArgumentException("Boundings need pairs of coordinates: '" + spec + "'");
        }
        double[] a = new double[n];
        double[] b = new double[n];
        for (int i = 0; i < n; i++) {
            a[i] = Double.parseDouble(nums[2 * i + (longitudeFirst ? 1 : 0)]);
            b[i] = Double.parseDouble(nums[2 * i + (longitudeFirst ? 0 : 1)]);
        }
        if (2 == n) {
            a = new double[] {a[0], a[0], a[1], a[1]};
            b = new double[] {b[0], b[1], b[1], b[0]};
        }
        lats = a;
        lons = b;
    }

    /**
     * Even-odd rule.
     */
    public boolean contains(double lat, double lon) {
        boolean inside = false;
        for (int i = 0, j = lats.length - 1; i < lats.length; j = i++) {
            if ((lats[i] > lat) != (lats[j] > lat)
                    && lon < (lons[j] - lons[i]) * (lat - lats[i]) / (lats[j] - lats[i]) + lons[i]) {
                inside = !inside;
            }
        }
        return inside;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Boundings");
        for (int i = 0; i < lats.length; i++) {
            sb.append(i == 0 ? " " : ", ").append(lats[i]).append(' ').append(lons[i]);
        }
        return sb.toString();
    }
}
