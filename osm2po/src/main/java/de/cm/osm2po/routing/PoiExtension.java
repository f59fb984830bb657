/*
 * Loads the POI block of a graph file into memory and answers lookups on it. readFromStream checks
 * the block version and reads the zone size, the offsets and a zone-to-index bag. It then copies
 * the index region into RandomAccessMemory and connects an IndexRaw to it. findByIndex and
 * findByCoordinate read through that index. connect only takes the log, and disconnect closes the
 * memory, so disconnect must come after readFromStream.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.IndexRaw;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.primitives.RandomAccessMemory;

import java.io.File;
import java.util.Properties;

/**
 * The POIs of a geo extension (see GeoExtensionBuilderBase), held in memory: found by index or
 * as the nearest to a position.
 */
public class PoiExtension extends GraphExtension<PoiExtension> {

    private Log log = Log.std();
    private byte zoneSize;
    private IntIntBag zoneBag;
    private IndexRaw<OsmNode> index;
    private RandomAccessMemory ram;

    @Override
    public void connect(File file, Log log, Properties props) {
        if (log != null) {
            this.log = log;
        }
    }

    @Override
    public void disconnect() {
        ram.close();
    }

    @Override
    public PoiExtension readFromStream(InStream is) {
        // Offsets in the block are relative to this position.
        long start = is.getReadIndex();
        int compatVersion = is.readInt();
        if (compatVersion != 1) {
            throw new RuntimeException("Incompatible Extension Version " + compatVersion);
        }
        zoneSize = is.readByte();
        long ptrIndex = is.readLong();
        is.readLong(); // dictionary
        long ptrEof = is.readLong();
        zoneBag = new IntIntBag().readFromStream(is);
        // The index region spans ptrIndex to ptrEof and is read into one array, so its size must
        // fit in an int.
        byte[] buf = new byte[(int) (ptrEof - ptrIndex)];
        // Skips from the position after the zone bag to the absolute start of the index region.
        is.skip(start + ptrIndex - is.getReadIndex());
        is.readBytes(buf);
        ram = new RandomAccessMemory();
        ram.writeBytes(buf, buf.length);
        index = new IndexRaw<>();
        index.connect(ram);
        log.info(index.getIndexSize() + " POIs cached");
        return this;
    }

    /**
     * @return the POI with its index set, null past the last one
     */
    public OsmNode findByIndex(int idx) {
        // A new OsmNode is filled on every call.
        OsmNode poi = index.fetch(idx, new OsmNode());
        if (poi != null) {
            poi.setIndex(idx);
        }
        return poi;
    }

    /**
     * @return the POI nearest to the position in its zone and the zones around it, null if none
     */
    public OsmNode findByCoordinate(double lat, double lon) {
        OsmNode nearest = null;
        double minDist = Double.MAX_VALUE;
        // Searches the 3 × 3 zones around the position, each one zoneSize apart; a nearer POI
        // outside them is not found.
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int[] idxs = zoneBag.getAll(ZoneUtils.createZoneId(lat + dy * zoneSize, lon + dx * zoneSize, zoneSize));
                for (int i = 0; null != idxs && i < idxs.length; i++) {
                    OsmNode poi = findByIndex(idxs[i]);
                    double d = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());
                    // Strict comparison keeps the first POI met when distances tie.
                    if (d < minDist) {
                        minDist = d;
                        nearest = poi;
                    }
                }
            }
        }
        return nearest;
    }
}
