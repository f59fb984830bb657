/*
 * Tests the TSP cost matrix, the solver and the concave hull on a small graph that GraphTest.load
 * writes into a temporary folder, with stations picked by snapping latitude/longitude pairs to
 * their closest vertex. The solver test compares each solved tour with a brute-force optimum from
 * cheapest and checks that the tour's concatenated edge paths join end to start. The other tests
 * cover an unreachable station, a duplicate station and hulls of differing concavity.
 */
package de.cm.osm2po.tsp;

import static org.junit.Assert.*;

import de.cm.osm2po.errors.Osm2poErrorEnum;
import de.cm.osm2po.errors.Osm2poException;
import de.cm.osm2po.hull.ConcaveHull;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.GraphTest;
import de.cm.osm2po.routing.OverlayGraph;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TspTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every test loads
     * its own copy of the graph.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the arguments as latitude, longitude pairs; a trailing odd value is dropped by the
     * integer division.
     */
    private static int[] vertices(Graph g, double... latLons) {
        int[] ids = new int[latLons.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = g.findClosestVertexId((float) latLons[2 * i], (float) latLons[2 * i + 1]);
        }
        return ids;
    }

    /** The cost of the cheapest order of the inner positions, by trying all. */
    private static float cheapest(TspMatrix m, int[] tour, int from) {
        // Positions 0 and tour.length-1 stay fixed while each call swaps every later inner
        // position into from and recurses, so positions from..length-2 run through all their
        // orders, e.g. three inner positions give 3! = 6 orders.
        float best = m.calcTourCosts(tour, 0, tour.length - 1, Float.MAX_VALUE);
        for (int i = from; i < tour.length - 1; i++) {
            // Each branch swaps on its own copy, so sibling branches still see the unchanged
            // order.
            int[] t = tour.clone();
            int x = t[from];
            t[from] = t[i];
            t[i] = x;
            float c = from + 1 < tour.length - 1 ? cheapest(m, t, from + 1) : m.calcTourCosts(t, 0, t.length - 1, Float.MAX_VALUE);
            // A NaN best is replaced by any result, but a NaN result never replaces a number,
            // because c < best is false for NaN.
            best = Float.isNaN(best) || c < best ? c : best;
        }
        return best;
    }

    @Test
    public void solverFindsTheCheapestTourThroughMatrixPaths() throws Exception {
        Graph g = GraphTest.load(tmp.getRoot(), 1);
        // the south and middle rows without their west end: with the one-ways, this order reaches the
        // cheapest ring only by moving a block of stations, as reversing one changes its costs
        int[] ids = vertices(g, 52.5, 13.405, 52.5, 13.41, 52.505, 13.4, 52.505, 13.405, 52.505, 13.41);
        TspDefaultMatrix m = new TspDefaultMatrix(g, ids, Float.MAX_VALUE, null, null);
        assertEquals(0, m.getCosts()[2][2], 0);
        // The matrix cost from station 0 to station 2 must equal the travel time along its stored
        // path, recomputed by an OverlayGraph.
        assertEquals(m.getCosts()[0][2], new OverlayGraph(g).calcPathTime(m.getPaths()[0][2]), 1e-6);
        // The one-ways make the costs between stations 1 and 4 differ by direction, so the matrix
        // is asymmetric.
        assertTrue(m.getCosts()[4][1] != m.getCosts()[1][4]);

        // Covers both a closed ring back to station 0 and an open tour ending at station 4.
        for (boolean ring : new boolean[] {true, false}) {
            int[] tour = m.createFullMatrixTour(ring);
            float expected = cheapest(m, tour, 1);
            TspSolver solver = new TspDefaultSolver();
            solver.init(m, null, null);
            assertTrue(solver.solveTour(tour));
            assertEquals(expected, m.calcTourCosts(tour, 0, tour.length - 1, Float.MAX_VALUE), 1e-6);
            assertEquals(0, tour[0]);
            assertEquals(ring ? 0 : 4, tour[tour.length - 1]);
            // Negative entries are bitwise-complemented edge ids travelled backwards, so such an
            // edge ends at its source and starts at its target; consecutive edges must meet at one
            // vertex.
            int[] path = ArrayUtils.intArrayConcat(m.getTourPaths(tour));
            for (int i = 1; i < path.length; i++) {
                int prevEnd = path[i - 1] < 0 ? g.getEdgeSource(~path[i - 1]) : g.getEdgeTarget(path[i - 1]);
                int start = path[i] < 0 ? g.getEdgeTarget(~path[i]) : g.getEdgeSource(path[i]);
                assertEquals(prevEnd, start);
            }
        }
    }

    @Test
    public void unreachableAndDuplicateStations() throws Exception {
        Graph g = GraphTest.load(tmp.getRoot(), 1);
        int[] ids = vertices(g, 52.5, 13.4, 52.5, 13.405, 52.51, 13.41);
        // A cost limit of 0.02 puts station 2 out of reach from station 0, which the matrix marks
        // as NaN, so the solver must return false.
        TspDefaultMatrix m = new TspDefaultMatrix(g, ids, 0.02f, null, null);
        assertFalse(Float.isNaN(m.getCosts()[0][1]));
        assertTrue(Float.isNaN(m.getCosts()[0][2]));
        TspSolver solver = new TspDefaultSolver();
        solver.init(m, null, null);
        assertFalse(solver.solveTour(m.createFullMatrixTour(true)));
        try {
            new TspDefaultMatrix(g, new int[] {ids[0], ids[1], ids[0]}, Float.MAX_VALUE, null, null);
            fail();
        } catch (Osm2poException e) {
            assertEquals(Osm2poErrorEnum.ERR_TSP_VERTEX_DUPLICATE, e.getError());
        }
    }

    @Test
    public void hullIsConvexOrFollowsTheInnerCorner() throws Exception {
        Graph g = GraphTest.load(tmp.getRoot(), 1);
        // an L: the grid without its north-east corner and the north centre
        int[] l = vertices(g, 52.5, 13.4, 52.5, 13.405, 52.5, 13.41, 52.505, 13.4, 52.505, 13.405, 52.505, 13.41, 52.51, 13.4);
        // A concavity of 0 gives the convex hull, closed by repeating its first vertex; at 0.5 the
        // ring also passes through the inner corner l[4].
        int[] convex = new ConcaveHull(g, null).build(l, 0);
        assertArrayEquals(new int[] {l[0], l[2], l[5], l[6], l[0]}, convex);
        int[] concave = new ConcaveHull(g, null).build(l, 0.5f);
        assertEquals(Arrays.toString(new int[] {l[0], l[1], l[2], l[5], l[4], l[6], l[3], l[0]}), Arrays.toString(concave));
        // the bollard's vertex lies on a hull edge between two others: a ring through it would run back over that edge
        int[] line = vertices(g, 52.5, 13.4, 52.5, 13.405, 52.505, 13.405, 52.51, 13.405, 52.5075, 13.405);
        // With 2 the ring skips line[2] and line[4] and closes through line[0], line[1] and
        // line[3].
        assertArrayEquals(new int[] {line[0], line[1], line[3], line[0]}, new ConcaveHull(g, null).build(line, 2));
    }
}
