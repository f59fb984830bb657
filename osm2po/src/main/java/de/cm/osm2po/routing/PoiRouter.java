/*
 * Finds cheapest paths by a label-setting search. findPath and traverse both call search, which
 * fills per-vertex costs, predecessor edges, settled flags and the settle order. isVisited,
 * getCost, makePath and getVisited then read what the last search left, until the next search or
 * reset. Predecessors store e when an edge was travelled from its source and ~e when it was
 * travelled backwards at its reverse cost, and makePath walks them back to the source.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;

import java.util.Arrays;
import java.util.PriorityQueue;
import java.util.Properties;

/**
 * Dijkstra over a {@link Graph}, to one target or to many. For one target, heuristicFactor > 0
 * makes it A* with that weight on the straight-line estimate (km at MAX_KMH), and
 * localityFactor > 0 leaves out the vertices farther from source and target than that factor
 * times their distance. A barrier vertex is reached but not passed.
 */
public class PoiRouter implements MultiTargetRouter {

    /** Speed of the straight-line estimate; the estimate is a lower bound up to this speed. */
    public static final double MAX_KMH = 130.0;

    private Log log = Log.std();
    private Graph graph;
    private float[] costs;
    private int[] preds;
    private boolean[] settled;
    private int source;
    private int[] visited = new int[0];
    private int nVisited;

    @Override
    public void setLog(Log log) {
        this.log = log;
    }

    @Override
    public void reset() {
        graph = null;
        costs = null;
        preds = null;
        settled = null;
        nVisited = 0;
    }

    private static double param(Properties params, String key) {
        // A missing key reads as 0, which turns that feature off.
        return null == params ? 0 : Double.parseDouble(params.getProperty(key, "0"));
    }

    @Override
    public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
        search(graph, sourceId, new int[] {targetId}, maxCost, param(params, "heuristicFactor"), param(params, "localityFactor"));
        // A target not settled within maxCost gives null.
        return isVisited(targetId) ? makePath(targetId) : null;
    }

    @Override
    public void traverse(Graph graph, int sourceId, int[] targetIds, float maxCost, Properties props) {
        search(graph, sourceId, targetIds, maxCost, 0, 0);
    }

    private void search(Graph graph, int source, int[] targets, float maxCost, double heuristicFactor, double localityFactor) {
        this.graph = graph;
        this.source = source;
        int n = graph.getVertexCount();
        costs = new float[n];
        Arrays.fill(costs, Float.NaN);
        preds = new int[n];
        settled = new boolean[n];
        visited = new int[64];
        nVisited = 0;
        // With no targets nTargetsLeft starts at 0, so the loop does not run and nothing, not even
        // the source, is settled.
        int target = targets.length > 0 ? targets[0] : source;
        boolean single = 1 == targets.length;
        // Heuristic and locality need exactly one target; several targets always run plain
        // Dijkstra.
        double hf = single ? heuristicFactor : 0;
        double lf = single ? localityFactor : 0;
        double stDist = distance(source, target);
        int nTargetsLeft = targets.length;
        boolean[] isTarget = new boolean[n];
        for (int t : targets) {
            isTarget[t] = true;
        }

        // Entries are (key, vertex); a vertex can be queued again with a lower key, and its older
        // entries are skipped once it is settled.
        PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        costs[source] = 0;
        queue.add(new double[] {0, source});
        // The search ends when the queue is empty or every target is settled.
        while (!queue.isEmpty() && nTargetsLeft > 0) {
            int u = (int) queue.poll()[1];
            if (settled[u]) {
                continue;
            }
            settled[u] = true;
            if (nVisited == visited.length) {
                visited = Arrays.copyOf(visited, nVisited * 2);
            }
            visited[nVisited++] = u;
            if (isTarget[u]) {
                nTargetsLeft--;
            }
            // A barrier is settled and can be a target, but its edges are not followed; the source
            // is exempt, so a search can start at a barrier.
            if (u != source && graph.isBarrier(u)) {
                continue;
            }
            for (int e : graph.getEdgeIds(u)) {
                // An edge counts as forward when u is its source; otherwise it is walked backwards
                // at its reverse cost.
                boolean forward = graph.getEdgeSource(e) == u;
                int v = forward ? graph.getEdgeTarget(e) : graph.getEdgeSource(e);
                float c = forward ? graph.getEdgeCost(e) : graph.getEdgeReverseCost(e);
                float cost = costs[u] + c;
                // A negative cost closes that direction, costs over maxCost are dropped, and a NaN
                // cost means v has not been reached yet.
                if (c < 0 || settled[v] || cost > maxCost || (!Float.isNaN(costs[v]) && costs[v] <= cost)) {
                    continue;
                }
                // Example: with 10 km between source and target and localityFactor 1.5, v is
                // skipped only when it is more than 15 km from both.
                if (lf > 0 && distance(v, source) > lf * stDist && distance(v, target) > lf * stDist) {
                    continue;
                }
                costs[v] = cost;
                preds[v] = forward ? e : ~e;
                // The estimate turns km into the hours needed at MAX_KMH, e.g. 65 km adds 0.5
                // times heuristicFactor; it changes only the queue order, not the stored costs.
                double key = hf > 0 ? cost + hf * distance(v, target) / MAX_KMH : cost;
                queue.add(new double[] {key, v});
            }
        }
        log.debug(getClass().getSimpleName() + " settled " + nVisited + " vertices");
    }

    private double distance(int v1, int v2) {
        return GeoUtils.calcDistance(graph.getLat(v1), graph.getLon(v1), graph.getLat(v2), graph.getLon(v2));
    }

    @Override
    public boolean isVisited(int vertexId) {
        // False before any search and for ids out of range.
        return settled != null && vertexId >= 0 && vertexId < settled.length && settled[vertexId];
    }

    @Override
    public float getCost(int vertexId) {
        return isVisited(vertexId) ? costs[vertexId] : Float.NaN;
    }

    @Override
    public int[] makePath(int vertexId) {
        int n = 0;
        int[] path = new int[16];
        // Each step moves to the other end of the predecessor edge: its source for a forward edge
        // and its target for a reversed one. vertexId must have been reached.
        for (int v = vertexId; v != source; ) {
            int p = preds[v];
            int e = p < 0 ? ~p : p;
            if (n == path.length) {
                path = Arrays.copyOf(path, n * 2);
            }
            path[n++] = p;
            v = p < 0 ? graph.getEdgeTarget(e) : graph.getEdgeSource(e);
        }
        // The walk runs from vertexId back to the source, so the order is flipped to run from the
        // source.
        int[] reversed = new int[n];
        for (int i = 0; i < n; i++) {
            reversed[i] = path[n - 1 - i];
        }
        return reversed;
    }

    @Override
    public int[] getVisited() {
        // A copy of the vertices in settle order.
        return Arrays.copyOf(visited, nVisited);
    }
}
