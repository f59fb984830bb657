package de.cm.osm2po.hull;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The hull of graph vertices as a closed ring. It starts as the convex hull; with alpha > 0 the
 * ring bends inward, shallowest first, to inner vertices that lie no deeper below an edge than
 * alpha times its length, as long as the ring stays simple and no vertex is left outside.
 */
public class ConcaveHull {

    private final Graph graph;
    private final Log log;
    private double[] xs, ys;

    public ConcaveHull(Graph graph, Log log) {
        this.graph = graph;
        this.log = null == log ? Log.std() : log;
    }

    /**
     * @return the ids of the ring, its first repeated at the end
     */
    public int[] build(int[] vertexIds, float alpha) {
        LinkedHashSet<Integer> set = new LinkedHashSet<>();
        for (int v : vertexIds) {
            if (v >= 0 && v < graph.getVertexCount()) {
                set.add(v);
            }
        }
        int[] ids = set.stream().mapToInt(Integer::intValue).toArray();
        int n = ids.length;
        xs = new double[n];
        ys = new double[n];
        double kx = n > 0 ? Math.cos(Math.toRadians(graph.getLat(ids[0]))) : 1;
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            xs[i] = graph.getLon(ids[i]) * kx;
            ys[i] = graph.getLat(ids[i]);
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> xs[a] != xs[b] ? Double.compare(xs[a], xs[b]) : Double.compare(ys[a], ys[b]));
        // monotone chain, counter clockwise
        List<Integer> ring = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            int start = ring.size();
            for (int k = 0; k < n; k++) {
                int p = order[0 == pass ? k : n - 1 - k];
                while (ring.size() >= start + 2 && cross(ring.get(ring.size() - 2), ring.get(ring.size() - 1), p) <= 0) {
                    ring.remove(ring.size() - 1);
                }
                ring.add(p);
            }
            ring.remove(ring.size() - 1);
        }
        boolean[] onRing = new boolean[n];
        ring.forEach(p -> onRing[p] = true);
        while (alpha > 0) {
            int bestR = -1, bestP = -1;
            double bestRatio = Double.MAX_VALUE;
            for (int r = 0; r < ring.size(); r++) {
                int a = ring.get(r), b = ring.get((r + 1) % ring.size());
                int p = findDigPoint(ring, onRing, a, b, alpha);
                double ratio = p < 0 ? 0 : segDist(p, a, b) / Math.hypot(xs[b] - xs[a], ys[b] - ys[a]);
                if (p >= 0 && ratio < bestRatio) {
                    bestRatio = ratio;
                    bestR = r;
                    bestP = p;
                }
            }
            if (bestP < 0) {
                break;
            }
            ring.add(bestR + 1, bestP);
            onRing[bestP] = true;
        }
        int[] result = new int[ring.size() + (ring.isEmpty() ? 0 : 1)];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids[ring.get(i % ring.size())];
        }
        log.debug("Hull of " + n + " vertices has " + ring.size() + " points");
        return result;
    }

    private double cross(int o, int a, int b) {
        return (xs[a] - xs[o]) * (ys[b] - ys[o]) - (ys[a] - ys[o]) * (xs[b] - xs[o]);
    }

    private double segDist(int p, int a, int b) {
        double dx = xs[b] - xs[a], dy = ys[b] - ys[a], len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((xs[p] - xs[a]) * dx + (ys[p] - ys[a]) * dy) / len2));
        return Math.hypot(xs[a] + t * dx - xs[p], ys[a] + t * dy - ys[p]);
    }

    /**
     * @return the inner vertex nearest to edge a-b that may become part of the ring, -1 if none
     */
    private int findDigPoint(List<Integer> ring, boolean[] onRing, int a, int b, float alpha) {
        int best = -1;
        double bestDist = alpha * Math.hypot(xs[b] - xs[a], ys[b] - ys[a]);
        for (int p = 0; p < xs.length; p++) {
            if (!onRing[p] && segDist(p, a, b) <= bestDist && cross(a, b, p) >= 0 && isFreeTriangle(onRing, a, p, b)
                    && !touchesRing(ring, a, p, b)) {
                best = p;
                bestDist = segDist(p, a, b);
            }
        }
        return best;
    }

    private boolean isFreeTriangle(boolean[] onRing, int a, int p, int b) {
        for (int q = 0; q < xs.length; q++) {
            if (!onRing[q] && q != p && cross(a, b, q) >= 0 && cross(b, p, q) >= 0 && cross(p, a, q) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether the new edges a-p and p-b cross or touch the ring (a ring vertex on one of
     * them, p on a ring edge other than a-b), so that the ring would no longer be simple
     */
    private boolean touchesRing(List<Integer> ring, int a, int p, int b) {
        for (int r = 0; r < ring.size(); r++) {
            int c = ring.get(r), d = ring.get((r + 1) % ring.size());
            if (c != a && isOnSegment(c, a, p) || c != b && isOnSegment(c, p, b) || c != a && isOnSegment(p, c, d)
                    || crosses(a, p, c, d) || crosses(p, b, c, d)) {
                return true;
            }
        }
        return false;
    }

    private boolean crosses(int a, int b, int c, int d) {
        return cross(a, b, c) * cross(a, b, d) < 0 && cross(c, d, a) * cross(c, d, b) < 0;
    }

    private boolean isOnSegment(int q, int a, int b) {
        return 0 == cross(a, b, q) && Math.min(xs[a], xs[b]) <= xs[q] && xs[q] <= Math.max(xs[a], xs[b])
                && Math.min(ys[a], ys[b]) <= ys[q] && ys[q] <= Math.max(ys[a], ys[b]);
    }
}
