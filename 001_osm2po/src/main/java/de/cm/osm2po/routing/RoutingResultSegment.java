package de.cm.osm2po.routing;

import de.cm.osm2po.model.LatLons;

/**
 * One edge of a route with its attributes and geometry.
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
    private double h;
    private LatLons coords;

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

    public LatLons getCoords() {
        return coords;
    }

    public void setCoords(LatLons coords) {
        this.coords = coords;
    }
}
