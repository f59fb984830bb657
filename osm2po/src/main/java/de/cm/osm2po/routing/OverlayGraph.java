/*
 * Builds routable vertices on top of a base graph without changing it. insertNode turns a snapped
 * node into a new vertex and stores its km position along its base edge. It then has rebuildChain
 * replace that edge's chain of partial edges. Every getter answers ids below the base counts from
 * the base graph and ids above them from the overlay lists, so vertices and edges share one id
 * space with base ids first. Paths use e for an edge travelled from source to target and ~e for
 * one travelled backwards, which translatePath and the calcPath methods decode.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A graph over a base graph, sharing its data, with virtual vertices for nodes snapped onto
 * edges. The points on one base edge split it into a chain of partial edges from its source over
 * the points to its target; the base edge itself stays. Virtual ids follow the base ids.
 */
public class OverlayGraph extends Graph {

    /**
     * One piece of a split base edge, with its share of cost and km and its own coordinates.
     */
    private static class Partial {
        int baseEdge, source, target;
        float cost, reverseCost, km;
        long[] coords;
    }

    private static class Point {
        int vertexId;
        double pos; // km from the source of the base edge
        int segIndex;
        long coord;
    }

    private final Graph base;
    private final List<Float> vLats = new ArrayList<>();
    private final List<Float> vLons = new ArrayList<>();
    private final List<Partial> partials = new ArrayList<>();
    /**
     * Points of each base edge, kept sorted by pos.
     */
    private final Map<Integer, List<Point>> pointsByEdge = new HashMap<>();
    /**
     * Current partial edge ids at each vertex, base or virtual; getEdgeIds appends them to the
     * vertex's own edges.
     */
    private final Map<Integer, List<Integer>> partialsByVertex = new HashMap<>();
    /**
     * Ids of the partials that currently make up each split base edge.
     */
    private final Map<Integer, List<Integer>> chains = new HashMap<>();

    public OverlayGraph(Graph base) {
        super(base);
        this.base = base;
    }

    /**
     * Makes a vertex of a node snapped onto an edge and sets its id; a node on a vertex keeps it.
     * @return node
     */
    public OverlayNode insertNode(OverlayNode node) {
        if (node.isOnVertex()) {
            node.lat = base.getLat(node.getId());
            node.lon = base.getLon(node.getId());
            return node;
        }
        int e = node.getEdgeId();
        long[] c = base.getEdgeCoords(e);
        Point p = new Point();
        p.segIndex = node.getSegIndex();
        p.coord = LatLon.toCoord(node.getLat(), node.getLon());
        // The position is the length of all segments before the node's segment plus the distance
        // from that segment's start; e.g. segIndex 1 gives dist(c0, c1) + dist(c1, node).
        for (int i = 0; i < p.segIndex; i++) {
            p.pos += dist(c[i], c[i + 1]);
        }
        p.pos += dist(c[p.segIndex], p.coord);
        // With 100 base vertices the first inserted node gets id 100 and the third gets 102.
        p.vertexId = base.getVertexCount() + vLats.size();
        vLats.add(node.getLat());
        vLons.add(node.getLon());
        node.setId(p.vertexId);
        List<Point> points = pointsByEdge.computeIfAbsent(e, k -> new ArrayList<>());
        points.add(p);
        // Sorting keeps the chain in order from the edge source; List.sort is stable, so points at
        // the same position keep insertion order and the partial between them has 0 km.
        points.sort((a, b) -> Double.compare(a.pos, b.pos));
        rebuildChain(e, points);
        return node;
    }

    private static double dist(long c1, long c2) {
        return GeoUtils.calcDistance(LatLon.latOf(c1), LatLon.lonOf(c1), LatLon.latOf(c2), LatLon.lonOf(c2));
    }

    private void rebuildChain(int e, List<Point> points) {
        // Partials of the previous chain are detached from their vertices so getEdgeIds no longer
        // returns them; they stay in partials, which keeps every edge id handed out so far valid.
        for (int old : chains.getOrDefault(e, new ArrayList<>())) {
            Partial p = partial(old);
            partialsByVertex.get(p.source).remove((Integer) old);
            partialsByVertex.get(p.target).remove((Integer) old);
        }
        List<Integer> chain = new ArrayList<>();
        long[] c = base.getEdgeCoords(e);
        float km = base.getEdgeKm(e);
        int prevVertex = base.getEdgeSource(e), prevSeg = 0;
        double prevPos = 0;
        long prevCoord = c[0];
        // The extra last pass (next null) builds the partial from the last point to the edge
        // target, so n points give n + 1 partials.
        for (int i = 0; i <= points.size(); i++) {
            Point next = i < points.size() ? points.get(i) : null;
            Partial part = new Partial();
            part.baseEdge = e;
            part.source = prevVertex;
            part.target = null == next ? base.getEdgeTarget(e) : next.vertexId;
            int nextSeg = null == next ? c.length - 1 : next.segIndex;
            // Example: coords c0..c3 and one point on segment 1. The first partial copies c1
            // between c0 and the point. The second gets the point, c2, c3 and c3 again, since the
            // copied run already ends at the edge target; copyOf then drops that duplicate.
            long[] coords = new long[nextSeg - prevSeg + 2];
            coords[0] = prevCoord;
            System.arraycopy(c, prevSeg + 1, coords, 1, nextSeg - prevSeg);
            coords[coords.length - 1] = null == next ? c[c.length - 1] : next.coord;
            part.coords = null == next ? Arrays.copyOf(coords, coords.length - 1) : coords;
            double pos = null == next ? km : next.pos;
            part.km = (float) (pos - prevPos);
            // Costs are split by km share, e.g. 1.5 of 3 km gives half the cost; a base edge of 0
            // km gives every partial a cost of 0.
            float share = km > 0 ? part.km / km : 0;
            part.cost = base.getEdgeCost(e) * share;
            // A negative reverse cost stays -1 on each partial, so the pieces stay one-way like
            // their base edge.
            part.reverseCost = base.getEdgeReverseCost(e) < 0 ? -1 : base.getEdgeReverseCost(e) * share;
            // Edge ids of partials are the base edge count plus their index in partials.
            int id = base.getEdgeCount() + partials.size();
            partials.add(part);
            chain.add(id);
            partialsByVertex.computeIfAbsent(part.source, k -> new ArrayList<>()).add(id);
            partialsByVertex.computeIfAbsent(part.target, k -> new ArrayList<>()).add(id);
            if (next != null) {
                prevVertex = next.vertexId;
                prevSeg = next.segIndex;
                prevPos = next.pos;
                prevCoord = next.coord;
            }
        }
        chains.put(e, chain);
    }

    private Partial partial(int edgeId) {
        return partials.get(edgeId - base.getEdgeCount());
    }

    private boolean isVirtual(int edgeId) {
        return edgeId >= base.getEdgeCount();
    }

    @Override
    public int getVertexCount() {
        return base.getVertexCount() + vLats.size();
    }

    @Override
    public int getEdgeCount() {
        return base.getEdgeCount() + partials.size();
    }

    @Override
    public float getLat(int vertexId) {
        return vertexId < base.getVertexCount() ? base.getLat(vertexId) : vLats.get(vertexId - base.getVertexCount());
    }

    @Override
    public float getLon(int vertexId) {
        return vertexId < base.getVertexCount() ? base.getLon(vertexId) : vLons.get(vertexId - base.getVertexCount());
    }

    @Override
    public int[] getEdgeIds(int vertexId) {
        List<Integer> extra = partialsByVertex.get(vertexId);
        // Virtual vertices have no base edges; base vertices keep their base edges, including an
        // edge that is also split.
        int[] ids = vertexId < base.getVertexCount() ? base.getEdgeIds(vertexId) : new int[0];
        if (null == extra) {
            return ids;
        }
        int[] all = Arrays.copyOf(ids, ids.length + extra.size());
        for (int i = 0; i < extra.size(); i++) {
            all[ids.length + i] = extra.get(i);
        }
        return all;
    }

    @Override
    public int getEdgeSource(int edgeId) {
        return isVirtual(edgeId) ? partial(edgeId).source : base.getEdgeSource(edgeId);
    }

    @Override
    public int getEdgeTarget(int edgeId) {
        return isVirtual(edgeId) ? partial(edgeId).target : base.getEdgeTarget(edgeId);
    }

    @Override
    public float getEdgeCost(int edgeId) {
        return isVirtual(edgeId) ? partial(edgeId).cost : base.getEdgeCost(edgeId);
    }

    @Override
    public float getEdgeReverseCost(int edgeId) {
        return isVirtual(edgeId) ? partial(edgeId).reverseCost : base.getEdgeReverseCost(edgeId);
    }

    @Override
    public float getEdgeKm(int edgeId) {
        return isVirtual(edgeId) ? partial(edgeId).km : base.getEdgeKm(edgeId);
    }

    @Override
    public long[] getEdgeCoords(int edgeId) {
        return isVirtual(edgeId) ? partial(edgeId).coords : base.getEdgeCoords(edgeId);
    }

    @Override
    public int getEdgeBaseId(int edgeId) {
        // Partials report the base edge they lie on; base edges report themselves.
        return isVirtual(edgeId) ? partial(edgeId).baseEdge : edgeId;
    }

    public OverlayEdge[] translatePath(int[] path) {
        return translatePath(this, path);
    }

    /**
     * @return the edges of path in the direction of travel; null for those graph does not hold
     */
    public static OverlayEdge[] translatePath(Graph graph, int[] path) {
        OverlayEdge[] route = new OverlayEdge[path.length];
        for (int i = 0; i < path.length; i++) {
            // ~ turns a reversed entry back into its edge id, e.g. -1 into 0.
            int e = path[i] < 0 ? ~path[i] : path[i];
            // Edges the given graph does not hold leave null in the route.
            if (e < graph.getEdgeCount()) {
                // The coordinates are cloned, so reversing the geometry cannot change the graph's
                // own coordinates.
                LatLons geometry = new LatLons(graph.getEdgeCoords(e).clone());
                if (path[i] < 0) {
                    geometry.reverse();
                }
                // The cost of the direction travelled is passed as the hours.
                route[i] = new OverlayEdge(graph.getEdgeBaseId(e), geometry, graph.getEdgeKm(e),
                        path[i] < 0 ? graph.getEdgeReverseCost(e) : graph.getEdgeCost(e));
            }
        }
        return route;
    }

    /**
     * @return the length of the path in km
     */
    public double calcPathLength(int[] path) {
        double km = 0;
        for (int p : path) {
            // Length does not depend on direction, so only the sign is removed.
            km += getEdgeKm(p < 0 ? ~p : p);
        }
        return km;
    }

    /**
     * @return the time of the path in hours
     */
    public double calcPathTime(int[] path) {
        double h = 0;
        for (int p : path) {
            // Reversed entries take the reverse cost and forward ones the cost, matching the
            // direction the router chose.
            h += p < 0 ? getEdgeReverseCost(~p) : getEdgeCost(p);
        }
        return h;
    }
}
