/*
 * Holds one edge of a route as a mutable bean filled through its setters and read back through its
 * getters, for the SOAP result and the writers. Geometry is held two ways: coords as packed
 * coordinates for code, and a WKT string for serialization, with getWkt preferring coords whenever
 * they are set.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;

import javax.xml.bind.annotation.XmlTransient;

/**
 * One edge of a route with its attributes and geometry; part of the SOAP result.
 */
public class RoutingResultSegment {

    private int id;
    private int sourceId;
    private int targetId;
    private long osmId;
    private String name;
    private byte clazz;
    private int flags;
    private float kmh;
    private double km;
    /**
     * Hours of the edge; Graph.lookupSegment fills it from the forward cost.
     */
    private double h;
    private LatLons coords;
    /**
     * Only returned by getWkt while coords is null, e.g. on an instance built from a SOAP message
     * that carried the WKT but no coords.
     */
    private String wkt;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public long getOsmId() {
        return osmId;
    }

    public void setOsmId(long osmId) {
        this.osmId = osmId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getClazz() {
        return clazz;
    }

    public void setClazz(byte clazz) {
        this.clazz = clazz;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public float getKmh() {
        return kmh;
    }

    public void setKmh(float kmh) {
        this.kmh = kmh;
    }

    public double getKm() {
        return km;
    }

    public void setKm(double km) {
        this.km = km;
    }

    public double getH() {
        return h;
    }

    public void setH(double h) {
        this.h = h;
    }

    /**
     * Kept out of XML binding, so the serialized form carries the geometry only through the wkt
     * property.
     */
    @XmlTransient
    public LatLons getCoords() {
        return coords;
    }

    public void setCoords(LatLons coords) {
        this.coords = coords;
    }

    /**
     * @return the geometry as a WKT LINESTRING of "lon lat" pairs
     */
    public String getWkt() {
        // A stored wkt is never returned once coords are set: getWkt rebuilds the string from
        // coords on every call.
        if (null == coords) {
            return wkt;
        }
        StringBuilder sb = new StringBuilder("LINESTRING(");
        long[] c = coords.getCoords();
        for (int i = 0; i < c.length; i++) {
            // Each point is written lon first, as WKT expects x before y. Two points at lat 52.5,
            // lon 13.4 and lat 52.6, lon 13.5 give "LINESTRING(13.4 52.5,13.5 52.6)". Empty coords
            // give "LINESTRING()".
            sb.append(i > 0 ? "," : "").append(LatLon.lonOf(c[i])).append(' ').append(LatLon.latOf(c[i]));
        }
        return sb.append(")").toString();
    }

    public void setWkt(String wkt) {
        this.wkt = wkt;
    }
}
