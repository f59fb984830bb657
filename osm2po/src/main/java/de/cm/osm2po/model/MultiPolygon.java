/*
 * Holds a relation's area as polygons, each an array of rings whose first entry is the outer ring
 * and the rest its holes, tests points against them, and streams them. The stream holds id, clazz,
 * flags and name, then the count of polygons, the count of rings per polygon and the count of
 * coords per ring, each count followed by its items. readFromStream and writeToStream must keep
 * that order.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

/**
 * The area of a relation: polygons, each an outer ring followed by its inner rings.
 */
public class MultiPolygon implements OsmObject<MultiPolygon> {

    private long id;
    private byte clazz;
    private int flags;
    private VarString name;
    private LatLons[][] polygons = new LatLons[0][];
    /**
     * Transient and left out of the stream; in the shown code only setIndex touches it.
     */
    private transient int index;

    public MultiPolygon() {
    }

    public MultiPolygon(long id, byte clazz, int flags, VarString name, LatLons[][] polygons) {
        this.id = id;
        this.clazz = clazz;
        this.flags = flags;
        this.name = name;
        this.polygons = polygons;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public byte getClazz() {
        return clazz;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public VarString getName() {
        return name;
    }

    public LatLons[][] getPolygons() {
        return polygons;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Even-odd rule over the rings of each polygon: inside an outer ring and outside its inner
     * rings.
     */
    public boolean contains(double lat, double lon) {
        // Each polygon is judged on its own, and the first one that contains the point ends the
        // search.
        for (LatLons[] rings : polygons) {
            boolean inside = false;
            for (LatLons ring : rings) {
                // XOR over the rings tracks whether an odd number of them contain the point: a
                // point inside the outer ring and inside one hole gives true, then false, so it
                // lies outside this polygon and the next one is tried.
                inside ^= ring.contains(lat, lon);
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MultiPolygon readFromStream(InStream is) {
        id = VarNum.readUnsigned(is);
        clazz = is.readByte();
        flags = (int) VarNum.readUnsigned(is);
        // An empty name is kept as an empty VarString here, not turned into null.
        name = new VarString().readFromStream(is);
        polygons = new LatLons[(int) VarNum.readUnsigned(is)][];
        for (int p = 0; p < polygons.length; p++) {
            polygons[p] = new LatLons[(int) VarNum.readUnsigned(is)];
            for (int r = 0; r < polygons[p].length; r++) {
                // Counts are varints, but each coord is a fixed eight-byte long, matching
                // writeLong in writeToStream.
                long[] coords = new long[(int) VarNum.readUnsigned(is)];
                for (int i = 0; i < coords.length; i++) {
                    coords[i] = is.readLong();
                }
                polygons[p][r] = new LatLons(coords);
            }
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream os) {
        VarNum.writeUnsigned(id, os);
        os.writeByte(clazz);
        VarNum.writeUnsigned(flags & 0xffffffffL, os);
        (null == name ? VarString.EMPTY : name).writeToStream(os);
        VarNum.writeUnsigned(polygons.length, os);
        for (LatLons[] rings : polygons) {
            VarNum.writeUnsigned(rings.length, os);
            for (LatLons ring : rings) {
                long[] coords = ring.getCoords();
                VarNum.writeUnsigned(coords.length, os);
                for (long c : coords) {
                    os.writeLong(c);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "MultiPolygon #" + id + " (" + clazz + ") '" + name + "' polygons:" + polygons.length;
    }
}
