/*
 * Feeds the base builder with the multipolygons that a PolygonBuilder collects from all joined
 * ways. Each one is assigned to every zone cell that the box of its outer rings covers.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.Joiner;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.MultiPolygon;
import de.cm.osm2po.model.PolygonBuilder;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.routing.BndExtension;

/**
 * Builds the {@link BndExtension} of the boundary and multipolygon relations of the joined ways,
 * each polygon in the zones its bounding box touches.
 */
public class BndExtensionBuilder extends GeoExtensionBuilderBase<MultiPolygon> {

    private Config config;

    @Override
    public void run(Config config, int index) throws Exception {
        // getSource reads this field, so it is assigned before the base run.
        this.config = config;
        super.run(config, index);
    }

    @Override
    protected Iterable<MultiPolygon> getSource() {
        PolygonBuilder polygonBuilder = new PolygonBuilder(log);
        Joiner.forEachJoinedWay(config, polygonBuilder::collectMemberships);
        return polygonBuilder;
    }

    @Override
    protected int[] zoneIdsOf(MultiPolygon polygon, byte zoneSize) {
        double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
        for (LatLons[] rings : polygon.getPolygons()) {
            // Only the first ring of each polygon, the outer ring, feeds the box.
            for (long c : rings[0].getCoords()) {
                minLat = Math.min(minLat, LatLon.latOf(c));
                maxLat = Math.max(maxLat, LatLon.latOf(c));
                minLon = Math.min(minLon, LatLon.lonOf(c));
                maxLon = Math.max(maxLon, LatLon.lonOf(c));
            }
        }
        // With no coords the box stays inverted, and null is returned.
        if (minLat > maxLat) {
            return null;
        }
        int z1 = ZoneUtils.createZoneId(minLat, minLon, zoneSize), z2 = ZoneUtils.createZoneId(maxLat, maxLon, zoneSize);
        // Rows are id / 360 and columns id % 360. With zoneSize 1, a box from 10.5,20.2 to
        // 11.3,21.9 gives z1 36200 (row 100, column 200) and z2 36561 (row 101, column 201), so 2
        // * 2 = 4 zones: 36200, 36201, 36560, 36561.
        int[] zones = new int[(z2 / 360 - z1 / 360 + 1) * (z2 % 360 - z1 % 360 + 1)];
        int n = 0;
        for (int y = z1 / 360; y <= z2 / 360; y++) {
            for (int x = z1 % 360; x <= z2 % 360; x++) {
                zones[n++] = y * 360 + x;
            }
        }
        return zones;
    }

    @Override
    protected Class<? extends Var<?>> forExtensionClass() {
        return BndExtension.class;
    }
}
