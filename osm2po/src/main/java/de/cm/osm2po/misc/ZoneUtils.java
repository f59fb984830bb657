package de.cm.osm2po.misc;

/**
 * Zones are the cells of a grid of zoneSize degrees; the id is row * 360 + column.
 */
public final class ZoneUtils {

    private ZoneUtils() {
    }

    public static int createZoneId(double lat, double lon, byte zoneSize) {
        int y = (int) Math.floor((lat + 90.0) / zoneSize);
        int x = (int) Math.floor((lon + 180.0) / zoneSize);
        return y * 360 + x;
    }
}
