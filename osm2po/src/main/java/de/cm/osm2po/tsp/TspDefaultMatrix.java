package de.cm.osm2po.tsp;

import de.cm.osm2po.errors.Osm2poErrorEnum;
import de.cm.osm2po.errors.Osm2poException;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.MultiTargetRouter;
import de.cm.osm2po.routing.OverlayAware;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OvlPoiRouter;
import de.cm.osm2po.routing.PoiRouter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Properties;

/**
 * Precalculates all needed paths for the TSP.
 *
 * <br><br>
 *
 * The internal data-structure consists of two arrays:
 *
 * <br><br>
 *
 * 1)<br>
 * 'float[][] matrixCosts', which holds only the cost values (as floats) for
 * all necessary intermediate routes (given by a TSP-Ring)<br>
 * 2)<br>
 * 'int[][][] matrixPaths', which holds all path informations (edges) for each
 * route
 */
public class TspDefaultMatrix implements TspMatrix, OverlayAware {

    protected float[][] matrixCosts;
    protected int[][][] matrixPaths;

    public TspDefaultMatrix() {
    }

    /**
     * Creates a new matrix based on the given parameters
     *
     * @param overlay  the underlying graph
     * @param vertices  the vertices, which will consume the matrix
     * @param maxCost  the upper limit when the quest will be stopped
     * @param log  a log instance
     * @param propsIn  optional properties which might support the routing
     * @throws Osm2poException
     */
    public TspDefaultMatrix(OverlayGraph overlay, int[] vertices, float maxCost, Log log, Properties propsIn) throws Osm2poException {
        build(overlay, vertices, maxCost, log, propsIn);
    }

    /**
     * Creates a new matrix based on the given parameters.
     * The underlying route-algorithm doesn't support overlays.
     *
     * @param graph  the underlying graph
     * @param vertices  the vertices, which will consume the matrix
     * @param maxCost  the upper limit when the quest will be stopped
     * @param log  a log instance
     * @param propsIn  optional properties which might support the routing
     * @throws Osm2poException
     */
    public TspDefaultMatrix(Graph graph, int[] vertices, float maxCost, Log log, Properties propsIn) throws Osm2poException {
        build(graph, vertices, maxCost, log, propsIn);
    }

    public void build(Graph graph, int[] vertices, float maxCost, Log log, Properties propsIn) throws Osm2poException {
        buildInternal(graph, vertices, maxCost, log, propsIn);
    }

    public void build(OverlayGraph graph, int[] vertices, float maxCost, Log log, Properties propsIn) throws Osm2poException {
        buildInternal(graph, vertices, maxCost, log, propsIn);
    }

    /**
     * The graph is either a Graph or an OverlayGraph. Only the typed build overloads call this,
     * and the type chosen decides which router is used.
     */
    private void buildInternal(Object graph, int[] vertexIds, float maxCost, Log log, Properties propsIn) throws Osm2poException {

        if (null == log) {
            log = new Log();
        }

        int n = vertexIds.length;

        // This pairwise check is O(n²). It throws before the arrays are replaced, so a matrix
        // built earlier stays intact.
        for (int i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {
                if (vertexIds[i] == vertexIds[j]) {
                    throw new Osm2poException(Osm2poErrorEnum.ERR_TSP_VERTEX_DUPLICATE);
                }
            }
        }

        // The copy gets reordered by the swaps below. vertexIds keeps the input order, which
        // defines the row and column indices.
        int[] cpVertices = Arrays.copyOf(vertexIds, n);

        matrixCosts = new float[n][n];
        matrixPaths = new int[n][n][];

        boolean ovlMode = (graph instanceof OverlayGraph);
        MultiTargetRouter router = ovlMode ? new OvlPoiRouter() : new PoiRouter();
        router.setLog(log);

        int sourceId;
        int[] targetIds;

        // Step k swaps only positions 0 and k, so position y still holds vertexIds[y] here. Row y
        // therefore always starts from input vertex y, and the other n-1 vertices become targets.
        for (int y = 0; y < n; y++) {
            // Move the current row's vertex to the front; the rest become targets
            int swap = cpVertices[0];
            cpVertices[0] = cpVertices[y];
            cpVertices[y] = swap;

            sourceId = cpVertices[0];
            targetIds = Arrays.copyOfRange(cpVertices, 1, n);

            log.progress("Populating Matrix Row [" + y + "] from SourceId " + sourceId);
            // Clears search state left over from the previous row.
            router.reset();

            if (ovlMode) {
                router.traverse((OverlayGraph) graph, sourceId, targetIds, maxCost, propsIn);
            } else {
                router.traverse((Graph) graph, sourceId, targetIds, maxCost, propsIn);
            }

            for (int z = 0; z < n; z++) {
                // Columns wrap around starting at the diagonal. For example, with n=4 and y=2 the
                // order is x=2,3,0,1.
                int x = z + y;
                if (x >= n) {
                    x -= n;
                }
                // Unreachable entries keep NaN
                matrixCosts[y][x] = Float.NaN;

                // Looks up by input position, so column x always refers to vertexIds[x], whatever
                // order the copy is in.
                if (router.isVisited(vertexIds[x])) {
                    matrixCosts[y][x] = router.getCost(vertexIds[x]);
                    matrixPaths[y][x] = router.makePath(vertexIds[x]);
                } else {
                    log.warn("Matrix [" + y + "][" + x + "] unreachable!");
                }
            }
        }
    }


    /**
     * Calculates the maximum distance of all given vertices.
     *
     * @param graph  the underlying graph
     * @param vertexIds  the vertices
     * @return  the distance between the two vertices, with greater distance
     */
    public static float calcMaxGeoDistance(Graph graph, int[] vertexIds) {

        float[] lats = graph.getLats();
        float[] lons = graph.getLons();

        // With fewer than two vertices the loop never runs and the result is 0.
        double maxDist = 0d;
        int n = vertexIds.length;

        for (int i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {
                // Vertex ids index the graph's coordinate arrays directly.
                float lat1 = lats[vertexIds[i]];
                float lon1 = lons[vertexIds[i]];
                float lat2 = lats[vertexIds[j]];
                float lon2 = lons[vertexIds[j]];
                double dist = GeoUtils.calcDistance(lat1, lon1, lat2, lon2);
                if (dist > maxDist) {
                    maxDist = dist;
                }
            }
        }
        return (float) maxDist;
    }

    @Override
    public final float[][] getCosts() {
        return matrixCosts;
    }

    /**
     * Gets the whole paths of the matrix.
     * @return the whole path
     */
    public final int[][][] getPaths() {
        return matrixPaths;
    }

    @Override
    final public int[] createFullMatrixTour(boolean asRing) {
        // Requires a built matrix. The tour visits indices in order, for example n=3 gives
        // [0,1,2], or [0,1,2,0] as a ring.
        int n = matrixCosts.length;
        if (asRing) {
            n++;
        }

        int[] tour = new int[n];
        for (int i = 0; i < n; i++) {
            tour[i] = i;
        }

        if (asRing) {
            tour[n - 1] = 0;
        }

        return tour;
    }

    /**
     * Gets the paths of all vertices in the tour.
     * @param tour  the tour
     * @return  the paths of each vertex
     */
    final public int[][] getTourPaths(int[] tour) {

        // A tour of k indices has k-1 legs. A leg is null where its target was unreachable.
        int n = tour.length - 1;
        int[][] paths = new int[n][];

        for (int i = 0; i < n; i++) {
            int sourceIdx = tour[i];
            int targetIdx = tour[i + 1];
            paths[i] = matrixPaths[sourceIdx][targetIdx];
        }
        return paths;
    }

    @Override
    final public float calcTourCosts(int[] tour, int x, int y, float costLimit) {
        float costSum = 0f;
        float cost;
        for (int i = x; i < y; i++) {
            cost = matrixCosts[tour[i]][tour[i + 1]];
            if (Float.isNaN(cost)) {
                return Float.NaN;
            }
            costSum += cost;
            if (costSum >= costLimit) {
                return Float.NaN;
            }
        }
        return costSum;
    }

    /*
     * Returns a pretty printed csv string of the current matrix.
     */
    @Override
    public String toString() {
        return prettyPrintCsv();
    }

    /**
     * Despite the name, cells are separated by tabs. The result is null before any build.
     */
    public String prettyPrintCsv() {

        if (null == matrixCosts) {
            return null;
        }

        int n = matrixCosts.length;
        // The capacity guesses about ten characters per cell.
        StringBuilder sb = new StringBuilder(n * n * 10);
        // Three decimals with grouping in the default locale, for example 1234.5 becomes
        // "1,234.500".
        NumberFormat nf = new DecimalFormat("#,##0.000");

        for (int y = 0; y < n; y++) {
            if (y > 0) {
                sb.append('\n');
            }
            for (int x = 0; x < n; x++) {
                if (x > 0) {
                    sb.append('\t');
                }
                sb.append(nf.format(matrixCosts[y][x]));
            }
        }
        return sb.toString();
    }
}
