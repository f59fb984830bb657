package de.cm.osm2po.routing;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A routing graph loaded from a graph file. Edges are undirected stretches of a way between two
 * vertices, with a cost (hours) from source to target and a reverse cost; a negative cost is not
 * passable. A path is the int[] of the edges from source to target, where an edge passed from its
 * target to its source stands as its complement (~edgeId, negative).
 *
 * Support bits: 0x40 barriers (a barrier vertex is not passed through), 0x80 extensions (those
 * in the file are loaded). The others only trade speed or memory and share this in-memory form.
 */
public class Graph {

    public static final int SUPPORT_BARRIERS = 0x40;
    public static final int SUPPORT_EXTENSIONS = 0x80;

    protected GraphHeader header;
    protected boolean barriers;
    protected float[] lats, lons;
    protected byte[] vertexFlags;
    protected int[] edgeSources, edgeTargets;
    protected float[] edgeCosts, edgeReverseCosts, edgeKms;
    protected int[] edgeKmhs, edgeFlags;
    protected byte[] edgeClazzes;
    protected long[] edgeWayIds;
    protected String[] edgeNames;
    protected long[][] edgeCoords;
    protected int[][] edgeEntries;
    protected List<Var<?>> extensions = new ArrayList<>();

    static {
        Config.registerVarTypes();
    }

    /**
     * @param reserved not used
     */
    public Graph(File graphFile, Log log, int supports, boolean reserved, Properties props) {
        log = null == log ? Log.std() : log;
        InStream is = new InStreamDisk(graphFile);
        header = new GraphHeader();
        header.readFromStream(is);
        int nv = header.nVertices, ne = header.nEdges;
        lats = new float[nv];
        lons = new float[nv];
        vertexFlags = new byte[nv];
        for (int v = 0; v < nv; v++) {
            lats[v] = Float.intBitsToFloat(is.readInt());
            lons[v] = Float.intBitsToFloat(is.readInt());
            vertexFlags[v] = is.readByte();
        }
        edgeSources = new int[ne];
        edgeTargets = new int[ne];
        edgeCosts = new float[ne];
        edgeReverseCosts = new float[ne];
        edgeKms = new float[ne];
        edgeKmhs = new int[ne];
        edgeClazzes = new byte[ne];
        edgeFlags = new int[ne];
        edgeWayIds = new long[ne];
        edgeNames = new String[ne];
        edgeCoords = new long[ne][];
        int[] degrees = new int[nv];
        for (int e = 0; e < ne; e++) {
            edgeSources[e] = is.readInt();
            edgeTargets[e] = is.readInt();
            edgeCosts[e] = Float.intBitsToFloat(is.readInt());
            edgeReverseCosts[e] = Float.intBitsToFloat(is.readInt());
            edgeKms[e] = Float.intBitsToFloat(is.readInt());
            edgeKmhs[e] = is.readInt();
            edgeClazzes[e] = is.readByte();
            edgeFlags[e] = is.readInt();
            edgeWayIds[e] = is.readLong();
            edgeNames[e] = new VarString().readFromStream(is).toString();
            edgeCoords[e] = new long[(int) VarNum.readUnsigned(is)];
            for (int i = 0; i < edgeCoords[e].length; i++) {
                edgeCoords[e][i] = is.readLong();
            }
            degrees[edgeSources[e]]++;
            degrees[edgeTargets[e]]++;
        }
        is.close();
        edgeEntries = new int[nv][];
        for (int v = 0; v < nv; v++) {
            edgeEntries[v] = new int[degrees[v]];
        }
        for (int e = 0; e < ne; e++) {
            edgeEntries[edgeSources[e]][--degrees[edgeSources[e]]] = e;
            edgeEntries[edgeTargets[e]][--degrees[edgeTargets[e]]] = e;
        }
        barriers = (supports & SUPPORT_BARRIERS) != 0;
        if ((supports & SUPPORT_EXTENSIONS) != 0) {
            for (int i = 0; i < header.nExtensions; i++) {
                Var<?> ext = VarTypeDesk.newInstanceOf(header.extVarTypes[i]);
                if (ext instanceof GraphExtension) {
                    ((GraphExtension<?>) ext).connect(graphFile, log, props);
                }
                InStream extIs = new InStreamDisk(graphFile);
                extIs.skip(header.extOffsets[i]);
                ext.readFromStream(extIs);
                extIs.close();
                extensions.add(ext);
                log.info("Extension #" + header.extIds[i] + "(" + header.extClazzes[i] + ") "
                        + ext.getClass().getSimpleName() + " loaded");
            }
        }
        log.info("Graph " + graphFile.getName() + " loaded: " + Utils.DF(nv) + " vertices, "
                + Utils.DF(ne) + " edges - " + Utils.MB());
    }

    /**
     * Shares all data of graph.
     */
    protected Graph(Graph graph) {
        header = graph.header;
        barriers = graph.barriers;
        lats = graph.lats;
        lons = graph.lons;
        vertexFlags = graph.vertexFlags;
        edgeSources = graph.edgeSources;
        edgeTargets = graph.edgeTargets;
        edgeCosts = graph.edgeCosts;
        edgeReverseCosts = graph.edgeReverseCosts;
        edgeKms = graph.edgeKms;
        edgeKmhs = graph.edgeKmhs;
        edgeClazzes = graph.edgeClazzes;
        edgeFlags = graph.edgeFlags;
        edgeWayIds = graph.edgeWayIds;
        edgeNames = graph.edgeNames;
        edgeCoords = graph.edgeCoords;
        edgeEntries = graph.edgeEntries;
        extensions = graph.extensions;
    }

    public void close() {
        for (Var<?> ext : extensions) {
            if (ext instanceof GraphExtension) {
                ((GraphExtension<?>) ext).disconnect();
            }
        }
    }

    public long getGraphId() {
        return header.graphId;
    }

    public float getMinLat() {
        return header.minLat;
    }

    public float getMinLon() {
        return header.minLon;
    }

    public float getMaxLat() {
        return header.maxLat;
    }

    public float getMaxLon() {
        return header.maxLon;
    }

    /**
     * @return the first loaded extension of this class, null if none
     */
    public <T> T getExtension(Class<T> clazz) {
        for (Var<?> ext : extensions) {
            if (clazz.isInstance(ext)) {
                return clazz.cast(ext);
            }
        }
        return null;
    }

    // ==== vertices and edges, as routers see them ============================

    public float[] getLats() {
        return lats;
    }

    public float[] getLons() {
        return lons;
    }

    /**
     * @return the edges of each vertex, indexed by vertex id
     */
    public int[][] getEdgeEntries() {
        return edgeEntries;
    }

    public int getVertexCount() {
        return lats.length;
    }

    public int getEdgeCount() {
        return edgeSources.length;
    }

    public float getLat(int vertexId) {
        return lats[vertexId];
    }

    public float getLon(int vertexId) {
        return lons[vertexId];
    }

    /**
     * @return true if barriers are supported and the vertex is one
     */
    public boolean isBarrier(int vertexId) {
        return barriers && vertexId < vertexFlags.length && (vertexFlags[vertexId] & 1) != 0;
    }

    public int[] getEdgeIds(int vertexId) {
        return edgeEntries[vertexId];
    }

    public int getEdgeSource(int edgeId) {
        return edgeSources[edgeId];
    }

    public int getEdgeTarget(int edgeId) {
        return edgeTargets[edgeId];
    }

    public float getEdgeCost(int edgeId) {
        return edgeCosts[edgeId];
    }

    public float getEdgeReverseCost(int edgeId) {
        return edgeReverseCosts[edgeId];
    }

    public float getEdgeKm(int edgeId) {
        return edgeKms[edgeId];
    }

    public long[] getEdgeCoords(int edgeId) {
        return edgeCoords[edgeId];
    }

    /**
     * @return the id of the edge of the base graph that the edge lies on
     */
    public int getEdgeBaseId(int edgeId) {
        return edgeId;
    }

    // ==== queries =============================================================

    /**
     * @return the vertex nearest to the position, -1 in an empty graph
     */
    public int findClosestVertexId(float lat, float lon) {
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        for (int v = 0; v < lats.length; v++) {
            double d = GeoUtils.calcDistance(lat, lon, lats[v], lons[v]);
            if (d < bestDist) {
                bestDist = d;
                best = v;
            }
        }
        return best;
    }

    /**
     * @return the edge as a segment from source to target, null if there is no such edge
     */
    public RoutingResultSegment lookupSegment(int edgeIdx) {
        if (edgeIdx < 0 || edgeIdx >= edgeSources.length) {
            return null;
        }
        RoutingResultSegment rrs = new RoutingResultSegment();
        rrs.setId(edgeIdx);
        rrs.setSourceId(edgeSources[edgeIdx]);
        rrs.setTargetId(edgeTargets[edgeIdx]);
        rrs.setOsmId(edgeWayIds[edgeIdx]);
        rrs.setName(edgeNames[edgeIdx]);
        rrs.setClazz(edgeClazzes[edgeIdx]);
        rrs.setFlags(edgeFlags[edgeIdx]);
        rrs.setKmh(edgeKmhs[edgeIdx]);
        rrs.setKm(edgeKms[edgeIdx]);
        rrs.setH(edgeCosts[edgeIdx]);
        rrs.setCoords(new LatLons(Arrays.copyOf(edgeCoords[edgeIdx], edgeCoords[edgeIdx].length)));
        return rrs;
    }
}
