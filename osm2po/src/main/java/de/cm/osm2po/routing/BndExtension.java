/*
 * Serves multipolygon boundaries stored as one block of a graph file. The block holds a bag from
 * zone ids to polygon indexes, an index of the polygons themselves, and a dictionary from names to
 * polygon id arrays. connect only records the file, the log and the fileMode flag; readFromStream
 * must then run once, and every lookup uses the structures it builds. The zone bag is read from
 * the stream. The index and dictionary sit either on a memory copy of their bytes or, in fileMode
 * or after running out of memory, on random access to the file. Coordinate and zone queries use
 * the bag to narrow the candidates before fetching polygons.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.MultiPolygon;
import de.cm.osm2po.primitives.Dictionary;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.IndexRaw;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.VarIntArray;
import de.cm.osm2po.primitives.VarKeyVal;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Provides methods to find multipolygons
 * by a given coordinate lat/lon, by name or by zones.
 *
 */
public class BndExtension extends GraphExtension<BndExtension> {

    private IndexRaw<MultiPolygon> polyIndex;

    private Dictionary<VarString> polyDic;

    private IntIntBag polyZoneBag;

    private File file;

    private RandomAccess ra;

    private Log log;

    private boolean fileMode;

    private byte zoneSize;

    @Override
    public void connect(File file, Log log, Properties props) {
        this.file = file;
        this.log = null == log ? Log.std() : log;
        // fileMode needs a file, properties, and the key "<simple class name>.fileMode" set to
        // "true" in any letter case, e.g. BndExtension.fileMode=true; otherwise the data is copied
        // into memory.
        this.fileMode = file != null && props != null &&
                Boolean.valueOf(props.getProperty(getClass().getSimpleName() + ".fileMode"));
    }

    @Override
    public void disconnect() {
        // ra exists only after readFromStream has run.
        ra.close();
    }

    /**
     * Returns null if the index yields no polygon; otherwise the polygon carries its own index
     * position.
     */
    public MultiPolygon findByIndex(int index) {
        MultiPolygon polygon = polyIndex.fetch(index, new MultiPolygon());
        if (null == polygon) {
            return null;
        }
        polygon.setIndex(index);
        return polygon;
    }

    public MultiPolygon[] findByCoordinate(double lat, double lon) {
        // Only polygons registered for the zone that contains the point are tested, each with an
        // exact containment check.
        int zoneId = ZoneUtils.createZoneId(lat, lon, zoneSize);

        int[] polyZones = polyZoneBag.getAll(zoneId);
        // Starts with room for 8 hits and doubles when full, so a ninth hit grows it to 16. The
        // result is trimmed to the hit count and is empty, not null, when nothing matches.
        MultiPolygon[] polygons = new MultiPolygon[8];
        int n = 0;

        if (polyZones != null) {
            log.debug(Utils.DF(polyZones.length) + " Zones touched");
            for (int i = 0; i < polyZones.length; i++) {
                int idx = polyZones[i];
                MultiPolygon p = polyIndex.fetch(idx, new MultiPolygon());
                p.setIndex(idx);
                if (p.contains(lat, lon)) {
                    if (polygons.length == n) {
                        polygons = Arrays.copyOf(polygons, polygons.length * 2);
                    }
                    polygons[n++] = p;
                    if (log.isEnabled(Log.LEVEL_DATA)) {
                        log.data("In poly: " + p.getName() + " (" + p.getClazz() + ") #" + p.getId());
                    }
                } else {
                    if (log.isEnabled(Log.LEVEL_DATA)) {
                        log.data("Not in poly: " + p.getName() + " (" + p.getClazz() + ") #" + p.getId());
                    }
                }
            }
        }
        log.info(Utils.DF(n) + " MultiPolygons contain (" + Utils.roundE5(lat) + " " + Utils.roundE5(lon) + ")");

        return Arrays.copyOf(polygons, n);
    }

    public final int[] findByName(String name, boolean exact) {
        int[] foundIds = null;
        // The query is lower-cased before any lookup, in both modes.
        VarString vsName = new VarString(name).toLowerCase();

        if (!exact) {
            //------------------------------------------------------
            // In fuzzy mode collect all names starting with the given one
            //------------------------------------------------------
            VarString foundName = new VarString();
            // The scan starts at the position find reports and walks successive entries. It stops
            // at the first entry whose name does not start with the query, or at the end, so only
            // that contiguous run is collected. Ids from every matching name are concatenated,
            // e.g. "park" can collect both "park" and "parkside".
            int idx = polyDic.find(vsName);
            VarKeyVal<VarString, VarIntArray> kv;
            while (true) {
                kv = polyDic.fetch(idx++, foundName);
                if (null == kv || !foundName.startsWith(vsName)) {
                    break;
                }
                foundIds = ArrayUtils.intArrayConcat(foundIds, kv.getVal().getInts());
            }
        } else {
            //------------------------------------------------------
            // In exact mode look up the exact name only
            //------------------------------------------------------
            foundIds = polyDic.get(vsName);
        }

        // In fuzzy mode the result stays null when the first entry already fails the prefix test.
        return foundIds;
    }

    /**
     * Returns the zone size (the footprint) of this
     * polygon index.
     */
    public final byte getZoneSize() {
        return zoneSize;
    }

    public final MultiPolygon[] findByZones(int... zoneIds) {
        // The set merges indexes, so a polygon spanning several of the zones is returned once.
        // Null or empty input yields an empty array, and the order follows the set.
        Set<Integer> polyIdxSet = new HashSet<Integer>(256);
        if (zoneIds != null) {
            for (int zoneId : zoneIds) {
                int[] idxs = polyZoneBag.getAll(zoneId);
                if (idxs != null) {
                    for (int idx : idxs) {
                        polyIdxSet.add(idx);
                    }
                }
            }
        }
        MultiPolygon[] zonePolys = new MultiPolygon[polyIdxSet.size()];
        int n = 0;
        for (Integer polyIdx : polyIdxSet) {
            MultiPolygon multiPolygon = findByIndex(polyIdx);
            multiPolygon.setIndex(polyIdx);
            zonePolys[n++] = multiPolygon;
        }
        polyIdxSet.clear();
        return zonePolys;
    }

    @Override
    public BndExtension readFromStream(InStream inStream) {
        long ptrPolyIndex, ptrPolyDic, ptrEof;
        long ptrOffset;

        if (null == log) {
            log = Log.std();
        }

        // From this start position come the version int, the zone size byte, then three offsets
        // relative to this start: polygon index, dictionary and end. The zone bag follows the
        // header and must end where the index begins.
        ptrOffset = inStream.getReadIndex();
        int compatVersion = inStream.readInt();

        if (compatVersion != 1) {
            throw new RuntimeException("Incompatible Extension Version " +
                    compatVersion + ". Version " + 1 + " required!");
        }

        zoneSize = inStream.readByte();

        ptrPolyIndex = inStream.readLong();
        ptrPolyDic = inStream.readLong();
        ptrEof = inStream.readLong();

        long len;

        // Byte count of the index plus the dictionary, the part that is either cached in memory or
        // left on disk.
        long totalLen = ptrEof - ptrPolyIndex;

        //-----------------------------------------------------
        polyZoneBag = new IntIntBag().readFromStream(inStream);

        len = inStream.getReadIndex() - ptrOffset;
        log.debug(Utils.DF(polyZoneBag.getSize()) + " zones cached " + " [" + Utils.DF(len / 1024.0 / 1024.0) + "M]");
        //-----------------------------------------------------

        if (ptrOffset + ptrPolyIndex != inStream.getReadIndex()) {
            // Reached when the bag did not end exactly where the header says the index starts.
            throw new RuntimeException("Corrupt File Position of PolyIndex");
        }

        System.gc();

        if (fileMode) {
            log.info(getClass().getSimpleName() + " uses fileMode");
            // The disk view addresses the file directly, so ptrOffset stays added to the offsets,
            // and the stream skips the block so it ends after the extension.
            ra = new RandomAccessDisk(file, true);
            inStream.skip(totalLen);
        } else {
            long nLeft = totalLen;
            try {
                ra = new RandomAccessMemory();
                byte[] buf = new byte[4096];
                long nReadTotal, loop = 0;
                int nRead;
                while (nLeft > 0) {
                    // The last chunk's buffer is shrunk to the remaining count so no bytes beyond
                    // the block are read; 10000 bytes come in as 4096, 4096 and 1808.
                    if (nLeft < buf.length) {
                        buf = new byte[(int) nLeft];
                    }
                    nRead = inStream.readBytes(buf);
                    nLeft -= nRead;
                    ra.writeBytes(buf, nRead);

                    nReadTotal = totalLen - nLeft;
                    // Progress is logged on the first chunk and then every 4096 chunks, which is
                    // every 16 MB of full buffers.
                    if (loop++ % 4096 == 0) {
                        log.progress(Utils.DF(nReadTotal) + " of " + Utils.DF(totalLen) + " bytes cached - " + Utils.MB());
                    }
                }
                log.info(Utils.DF(totalLen) + " bytes cached - " + Utils.MB());

                // The memory copy starts at the index, so positions are rebased to it. With the
                // index at 500 and the dictionary at 9000, the index moves to 0 and the dictionary
                // to 8500.
                ptrPolyDic = ptrPolyDic - ptrPolyIndex;
                ptrPolyIndex = 0;
                ptrOffset = 0;

            } catch (OutOfMemoryError ome) {
                // The partial copy is dropped; without a file there is nothing to fall back to.
                // Offsets are not yet rebased, because that runs only after a complete copy, so
                // they still fit the disk view. The stream skips only the bytes not yet read.
                ra.clear();
                if (null == file) {
                    throw ome;
                }
                log.error("Out of memory. Falling back to isolated Disk Access");
                ra = new RandomAccessDisk(file, true);
                inStream.skip(nLeft);
            }

        }

        // ra is moved to each structure's start offset right before that structure is connected.
        ra.setReadIndex(ptrPolyIndex + ptrOffset);
        polyIndex = new IndexRaw<MultiPolygon>();
        polyIndex.connect(ra);

        ra.setReadIndex(ptrPolyDic + ptrOffset);
        polyDic = new Dictionary<VarString>();
        polyDic.connect(ra);

        return this;
    }
}
