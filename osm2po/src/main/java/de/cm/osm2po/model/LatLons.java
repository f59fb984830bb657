package de.cm.osm2po.model;

import java.util.Arrays;

/**
 * A line or ring of packed coords (see {@link LatLon}).
 */
public class LatLons {

    private long[] coords = new long[0];
    private int size;

    public LatLons() {
    }

    public LatLons(long[] coords) {
        this.coords = coords;
        this.size = coords.length;
    }

    public LatLons setCoords(Node[] nodes) {
        size = 0;
        for (Node node : nodes) {
            append(node.getCoord());
        }
        return this;
    }

    /**
     * @return the coords themselves, so changing an entry changes the line
     */
    public long[] getCoords() {
        if (coords.length != size) {
            coords = Arrays.copyOf(coords, size);
        }
        return coords;
    }

    public long getCoord(int index) {
        return coords[index];
    }

    public void append(long coord) {
        if (size == coords.length) {
            coords = Arrays.copyOf(coords, Math.max(8, size * 2));
        }
        coords[size++] = coord;
    }

    /**
     * @return twice the signed area in square degrees, positive if counter clockwise
     */
    public double area() {
        double sum = 0;
        for (int i = 0; i + 1 < size; i++) {
            sum += LatLon.lonOf(coords[i]) * LatLon.latOf(coords[i + 1])
                    - LatLon.lonOf(coords[i + 1]) * LatLon.latOf(coords[i]);
        }
        return sum;
    }

    /**
     * Even-odd rule: true if a ray from the point crosses the ring an odd number of times.
     */
    public boolean contains(double lat, double lon) {
        boolean inside = false;
        for (int i = 0, j = size - 1; i < size; j = i++) {
            double lati = LatLon.latOf(coords[i]), latj = LatLon.latOf(coords[j]);
            double loni = LatLon.lonOf(coords[i]), lonj = LatLon.lonOf(coords[j]);
            if ((lati > lat) != (latj > lat) && lon < (lonj - loni) * (lat - lati) / (latj - lati) + loni) {
                inside = !inside;
            }
        }
        return inside;
    }

    public void reverse() {
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            long tmp = coords[i];
            coords[i] = coords[j];
            coords[j] = tmp;
        }
    }

    /**
     * Chains segment onto the end of this line: an empty line takes it as it is; otherwise the
     * segment must start where this line ends, or, if reversible, end there.
     * @return true if the segment was chained
     */
    public boolean concat(LatLons segment, boolean reversible) {
        if (0 == segment.size) {
            return false;
        }
        long last = size > 0 ? coords[size - 1] : segment.coords[0];
        boolean forward = segment.coords[0] == last;
        if (!forward && !(reversible && segment.coords[segment.size - 1] == last)) {
            return false;
        }
        for (int i = size > 0 ? 1 : 0; i < segment.size; i++) {
            append(segment.coords[forward ? i : segment.size - 1 - i]);
        }
        return true;
    }

    /**
     * @return the index where a ring closed by the last coord begins, -1 if the line holds none
     */
    public int findLastRing() {
        for (int i = size - 2; i >= 0; i--) {
            if (coords[i] == coords[size - 1]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cuts this line at fromIndex.
     * @return the coords from fromIndex to the end
     */
    public LatLons crop(int fromIndex) {
        LatLons tail = new LatLons(Arrays.copyOfRange(coords, fromIndex, size));
        size = fromIndex;
        return tail;
    }
}
