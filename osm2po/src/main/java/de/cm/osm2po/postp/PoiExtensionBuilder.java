/*
 * Reads every POI node from the PREFIX_pois.2po file in the work dir into memory and places each
 * POI in the one zone cell that holds its position.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.routing.PoiExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the {@link PoiExtension} of the POIs that the PoiNodeTagResolver wrote to
 * PREFIX_pois.2po, each in the zone of its position.
 */
public class PoiExtensionBuilder extends GeoExtensionBuilderBase<OsmNode> {

    private Config config;

    @Override
    public void run(Config config, int index) throws Exception {
        this.config = config;
        super.run(config, index);
    }

    @Override
    protected Iterable<OsmNode> getSource() {
        List<OsmNode> pois = new ArrayList<>();
        InStream is = new InStreamDisk(new File(config.getWorkDir(), config.getPrefix() + "_pois.2po"));
        // The leading byte is not used here; the node records follow it until end of file.
        is.readByte(); // type
        while (!is.isEof()) {
            pois.add(new OsmNode().readFromStream(is));
        }
        is.close();
        return pois;
    }

    @Override
    protected int[] zoneIdsOf(OsmNode poi, byte zoneSize) {
        // For example, with zoneSize 1, lat 52.5 and lon 13.4 give row floor(142.5) = 142 and
        // column floor(193.4) = 193, so the id is 142 * 360 + 193 = 51313.
        return new int[] {ZoneUtils.createZoneId(poi.getLat(), poi.getLon(), zoneSize)};
    }

    @Override
    protected Class<? extends Var<?>> forExtensionClass() {
        return PoiExtension.class;
    }
}
