/*
 * Routing tests on the sample town graph. They cover a batch run through the main entry point with
 * per-route cost overrides read from PostgreSQL binary COPY files, and PoiRouter searches that
 * must respect one-ways, barriers, cost limits and tuning properties. They also cover overlay
 * routing between positions snapped onto the middle of an edge, including the Base32 form of such
 * a position. Paths are arrays of edge ids, in which a negative entry, the bitwise complement of
 * the id, marks an edge walked against its direction.
 */
package de.cm.osm2po.routing;

import static de.cm.osm2po.routing.GraphTest.edge;
import static org.junit.Assert.*;

import de.cm.osm2po.Main;
import de.cm.osm2po.misc.Base32;
import de.cm.osm2po.primitives.RandomAccessArray;
import de.cm.osm2po.service.Osm2poServiceHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.postgresql.PGConnection;

public class RoutingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int v(Graph g, double lat, double lon) {
        return g.findClosestVertexId((float) lat, (float) lon);
    }

    private static long[] osmIds(Graph g, int[] path) {
        long[] ids = new long[path.length];
        for (int i = 0; i < path.length; i++) {
            // ~ restores the edge id of a negative entry, e.g. ~(-5) is 4.
            ids[i] = g.lookupSegment(path[i] < 0 ? ~path[i] : path[i]).getOsmId();
        }
        return ids;
    }

    /** Writes the rows of the query to the file as PostgreSQL itself does, in binary COPY format. */
    private static void copyOut(String query, File file) throws Exception {
        // Needs the local test database; both the connection and the file are closed when the copy
        // ends or fails.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
             OutputStream os = new FileOutputStream(file)) {
            // The driver's copy API, reached by unwrapping to PGConnection, streams the query
            // result in PostgreSQL's binary COPY format straight into the file.
            c.unwrap(PGConnection.class).getCopyAPI().copyOut("COPY (" + query + ") TO STDOUT (FORMAT binary)", os);
        }
    }

    @Test
    public void batchRoutesWithCostOverridesFromPgBinary() throws Exception {
        File dir = tmp.getRoot();
        Graph g = GraphTest.load(dir, 1);
        // Hauptstrasse is the edge running from 52.5,13.4 east to 52.5,13.405.
        int hauptstrasse = edge(g, 52.5, 13.4, 52.5, 13.405);
        File diffDir = new File(dir, "t_2po_diff");
        diffDir.mkdirs();
        // One override row: the Hauptstrasse edge id, a real cost of 10.0 and a NULL real third
        // column; the file name fits the pattern t-1_#0000.gpd passed below, with #0000 as 0001,
        // the number printed for the first route.
        copyOut("SELECT " + hauptstrasse + ", 10.0::real, NULL::real", new File(diffDir, "t-1_0001.gpd"));
        // Three routes: from the first vertex to the last one by coordinates, 0 to 8 with a fourth
        // value 1, and 0 to 8; the '#' line and the empty line carry no route.
        Files.write(new File(dir, "t_2po_bat.csv").toPath(), ("# 1 to 9\nroute," + v(g, 52.5, 13.4) + "," + v(g, 52.51, 13.41)
                + "\nroute,0,8,1\nroute,0,8\n\n").getBytes());

        PrintStream out = System.out;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Captures the batch output printed to System.out; the finally block restores the stream
        // even if main throws.
        System.setOut(new PrintStream(baos, true));
        try {
            Main.main(new String[] {"cmd=b", "config=osm2po.config", "prefix=t", "workDir=" + dir, "batch.override.pattern=t-1_#0000.gpd"});
        } finally {
            System.setOut(out);
        }
        // Each route's output starts with '# [', so the first piece is whatever comes before the
        // first route, and three routes give four pieces.
        String[] routes = baos.toString().split("# \\[");
        assertEquals(4, routes.length);
        assertTrue(routes[1].startsWith("0001]") && routes[1].contains("\"osm_id\":104") && routes[1].contains("\"name\":\"Hauptstrasse\""));
        assertTrue(routes[2].contains("\"osm_id\":101") && !routes[2].contains("\"osm_id\":100,"));
        // substring(5) drops the four-digit number and its bracket, such as '0001]', so the first
        // and third routes are compared by body only.
        assertEquals(routes[1].substring(5), routes[3].substring(5));

        // binary COPY carries no types: a numeric cost is refused, not skipped
        File numeric = new File(diffDir, "t_0002.gpd");
        copyOut("SELECT 1, 10.0::numeric, NULL::real", numeric);
        try {
            // Called directly on a single file that has a numeric cost column instead of a real
            // one.
            new GraphCostsOverrider(g, false, null).overrideCostsFromPgBinary(numeric);
            // Reached only if no exception was thrown.
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Column cost "));
        }
    }

    @Test
    public void dijkstraHonoursOneWaysBarriersAndLimits() {
        // SUPPORT_BARRIERS makes the bollard vertex block passage, unlike in the graph that
        // GraphTest.load gives with bits 1 alone.
        Graph g = GraphTest.load(tmp.getRoot(), 1 | Graph.SUPPORT_BARRIERS);
        PoiRouter router = new PoiRouter();
        int v1 = v(g, 52.5, 13.4), v9 = v(g, 52.51, 13.41), v5 = v(g, 52.505, 13.405), v8 = v(g, 52.51, 13.405);
        // Each entry is the way id of one path edge: two Hauptstrasse (100) edges, then two
        // Ostring (104) edges.
        assertArrayEquals(new long[] {100, 100, 104, 104}, osmIds(g, router.findPath(g, v1, v9, Float.MAX_VALUE, null)));
        // Ostring is one-way north, so back via Nordweg and Westallee
        int[] back = router.findPath(g, v9, v1, Float.MAX_VALUE, null);
        assertArrayEquals(new long[] {102, 102, 103, 103}, osmIds(g, back));
        // The return path either walks its first edge backwards or leaves v9 on it directly.
        assertTrue(back[0] < 0 || g.getEdgeSource(back[0]) == v9);
        // the bollard on Brueckenweg is not passed
        assertEquals(3, router.findPath(g, v5, v8, Float.MAX_VALUE, null).length);
        // The router keeps the results of its last search, which are read below through
        // getVisited, isVisited, getCost and makePath.
        router.reset();
        // A cost limit of 0.01 is below the cost of this route, so no path is returned.
        assertNull(router.findPath(g, v1, v9, 0.01f, null));

        Properties astar = new Properties();
        astar.setProperty("heuristicFactor", "1");
        // The plain search runs first, so that its count of visited vertices can be compared with
        // the run using heuristicFactor 1.
        int[] dijkstra = router.findPath(g, v1, v8, Float.MAX_VALUE, null);
        int nDijkstra = router.getVisited().length;
        OverlayGraph ol = new OverlayGraph(g);
        assertEquals(ol.calcPathTime(dijkstra), ol.calcPathTime(router.findPath(g, v1, v8, Float.MAX_VALUE, astar)), 1e-6);
        // heuristicFactor 1 finds a path of the same time while visiting fewer vertices.
        assertTrue(router.getVisited().length < nDijkstra);
        Properties local = new Properties();
        local.setProperty("localityFactor", "0.4");
        assertNull(router.findPath(g, v1, v9, Float.MAX_VALUE, local));

        // traverse searches from v1 towards the targets v5 and v9 without returning a path;
        // makePath then rebuilds one from the search state, and its time equals the cost recorded
        // at v9.
        router.traverse(g, v1, new int[] {v5, v9}, Float.MAX_VALUE, null);
        assertTrue(router.isVisited(v5) && router.isVisited(v9));
        assertEquals(ol.calcPathTime(router.makePath(v9)), router.getCost(v9), 1e-6);
        // The start itself needs no edges.
        assertEquals(0, router.makePath(v1).length);
    }

    @Test
    public void overlayRoutesBetweenPointsOnOneEdge() throws Exception {
        Graph g = GraphTest.load(tmp.getRoot(), 1);
        OverlayNode a = new OverlayNode(52.5001f, 13.401f);
        // The point lies just north of Hauptstrasse, so snapping moves it to latitude 52.5 on that
        // edge, between its vertices.
        assertTrue(a.snap(g, null));
        assertFalse(a.isOnVertex());
        assertEquals(52.5f, a.getLat(), 1e-6);
        RandomAccessArray raa = new RandomAccessArray();
        a.writeToStream(raa);
        String encoded = Base32.encode(bytes(raa));
        // The service test expects the same leading 'A' in the node it returns.
        assertTrue(encoded.startsWith("A"));
        OverlayNode decoded = Osm2poServiceHelpers.parseNode(g, encoded, true, true);
        // A plain lat,lon string just south of the same edge, at 13.403.
        OverlayNode b = Osm2poServiceHelpers.parseNode(g, "52.4999,13.403", true, false);

        OverlayGraph ol = new OverlayGraph(g);
        int s = ol.insertNode(decoded).getId(), t = ol.insertNode(b).getId();
        // Overlay nodes get ids after the graph's vertices, so the second inserted node is the
        // vertex count plus one.
        assertEquals(g.getVertexCount() + 1, t);
        int[] there = new OvlPoiRouter().findPath(ol, s, t, Float.MAX_VALUE, null);
        // Both points lie on Hauptstrasse, so one overlay edge joins them; its 0.1354 km is 0.002
        // degrees of longitude at latitude 52.5, about 0.002 x 111.3 x cos 52.5° km.
        assertEquals(1, there.length);
        assertEquals(0.1354, ol.calcPathLength(there), 0.001);
        OverlayEdge[] route = ol.translatePath(there);
        // The overlay edge still refers to the graph edge it was cut from.
        assertEquals(edge(g, 52.5, 13.4, 52.5, 13.405), route[0].getEdgeIdx());
        assertEquals(13.401, de.cm.osm2po.model.LatLon.lonOf(route[0].getGeometry().getCoord(0)), 1e-6);
        int[] back = new OvlPoiRouter().findPath(ol, t, s, Float.MAX_VALUE, null);
        // The way back walks the overlay edge against its direction, so its entry is negative and
        // its geometry starts at b's 13.403.
        assertTrue(back[0] < 0);
        assertEquals(13.403, de.cm.osm2po.model.LatLon.lonOf(ol.translatePath(back)[0].getGeometry().getCoord(0)), 1e-6);
        // Translated against the base graph alone, the overlay edge yields null.
        assertNull(OverlayGraph.translatePath(g, back)[0]);
        // the vertex form of a position is its nearest vertex
        assertEquals(v(g, 52.5, 13.405), Osm2poServiceHelpers.parseNode(g, "52.5001,13.4049", false, true).getId());
    }

    private static byte[] bytes(RandomAccessArray raa) {
        // Sized by the write index, so b holds exactly the bytes the node wrote.
        byte[] b = new byte[(int) raa.getWriteIndex()];
        raa.readBytes(b);
        return b;
    }
}
