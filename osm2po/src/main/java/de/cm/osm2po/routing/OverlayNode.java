package de.cm.osm2po.routing;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

import java.util.Properties;

/**
 * A point of a route: a graph vertex, or a point snapped onto an edge, which an
 * {@link OverlayGraph} makes a vertex of its own. Its byte form starts with 0 (vertex) or 1
 * (snapped), so its Base32 form starts with "A".
 */
public class OverlayNode implements Var<OverlayNode> {

    /** A point this close to the end of an edge (km) is snapped onto its vertex. */
    private static final double VERTEX_KM = 0.0005;

    private int id = -1;
    float lat;
    float lon;
    private boolean onVertex;
    private int edgeId = -1;
    private int segIndex;

    public OverlayNode() {
    }

    /**
     * A position, to be snapped.
     */
    public OverlayNode(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public OverlayNode(int vertexId) {
        this.id = vertexId;
        this.onVertex = true;
    }

    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    public float getLat() {
        return lat;
    }

    public float getLon() {
        return lon;
    }

    public boolean isOnVertex() {
        return onVertex;
    }

    int getEdgeId() {
        return edgeId;
    }

    int getSegIndex() {
        return segIndex;
    }

    /**
     * Moves the position onto the nearest point of the nearest edge; onto a vertex if that point
     * lies at an end of the edge.
     * @param params not used, may be null
     * @return false if the graph has no edge
     */
    public boolean snap(Graph graph, Properties params) {
        double best = Double.MAX_VALUE;
        final float lat0 = lat, lon0 = lon;
        double kx = Math.cos(Math.toRadians(lat0));
        for (int e = 0; e < graph.getEdgeCount(); e++) {
            long[] c = graph.getEdgeCoords(e);
            for (int i = 0; i + 1 < c.length; i++) {
                double[] p = project(lat0, lon0, c[i], c[i + 1], kx);
                double d = GeoUtils.calcDistance(lat0, lon0, p[0], p[1]);
                if (d < best) {
                    best = d;
                    edgeId = e;
                    segIndex = i;
                    lat = (float) p[0];
                    lon = (float) p[1];
                    boolean atSource = 0 == i && distance(p, c[0]) < VERTEX_KM;
                    if (atSource || i + 2 == c.length && distance(p, c[i + 1]) < VERTEX_KM) {
                        id = atSource ? graph.getEdgeSource(e) : graph.getEdgeTarget(e);
                        lat = graph.getLat(id);
                        lon = graph.getLon(id);
                        onVertex = true;
                    } else {
                        id = -1;
                        onVertex = false;
                    }
                }
            }
        }
        return edgeId >= 0;
    }

    private static double distance(double[] p, long c) {
        return GeoUtils.calcDistance(p[0], p[1], LatLon.latOf(c), LatLon.lonOf(c));
    }

    /**
     * @return lat, lon and fraction (0..1) of the point of segment c1-c2 nearest to lat, lon
     */
    private static double[] project(double lat, double lon, long c1, long c2, double kx) {
        double lat1 = LatLon.latOf(c1), lon1 = LatLon.lonOf(c1);
        double lat2 = LatLon.latOf(c2), lon2 = LatLon.lonOf(c2);
        double dx = (lon2 - lon1) * kx, dy = lat2 - lat1;
        double len2 = dx * dx + dy * dy;
        double f = len2 == 0 ? 0 : ((lon - lon1) * kx * dx + (lat - lat1) * dy) / len2;
        f = Math.max(0, Math.min(1, f));
        return new double[] {lat1 + f * (lat2 - lat1), lon1 + f * (lon2 - lon1), f};
    }

    @Override
    public OverlayNode readFromStream(InStream is) {
        onVertex = 0 == is.readByte();
        lat = Float.intBitsToFloat(is.readInt());
        lon = Float.intBitsToFloat(is.readInt());
        if (onVertex) {
            id = is.readInt();
        } else {
            edgeId = is.readInt();
            segIndex = is.readInt();
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream os) {
        os.writeByte((byte) (onVertex ? 0 : 1));
        os.writeInt(Float.floatToIntBits(lat));
        os.writeInt(Float.floatToIntBits(lon));
        os.writeInt(onVertex ? id : edgeId);
        if (!onVertex) {
            os.writeInt(segIndex);
        }
    }
}
