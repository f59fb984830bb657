/*
 * Builds the sample town's graph with TilerTest.run and checks its vertex and edge counts, segment
 * data, one-way costs, extensions appended to an existing graph file, and the splitting of a
 * closed way that touches the rest of the net at one node. The static helpers load and edge are
 * also used by RoutingTest.
 */
package de.cm.osm2po.routing;

import static org.junit.Assert.*;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.TilerTest;
import de.cm.osm2po.model.QuadPix;
import de.cm.osm2po.model.QuadTiles;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GraphTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Builds the graph of the sample town and loads it with the given support bits. */
    public static Graph load(File dir, int supports) {
        // Each call reruns cmd=tjg in dir, so the returned graph is rebuilt from the sample data
        // and carries only the given support bits.
        TilerTest.run(dir, "cmd=tjg");
        return new Graph(new File(dir, "t_2po.gph"), null, supports, false, null);
    }

    /** @return the edge of the way from the vertex nearest to lat1,lon1 to the one nearest to lat2,lon2 */
    public static int edge(Graph g, double lat1, double lon1, double lat2, double lon2) {
        int v1 = g.findClosestVertexId((float) lat1, (float) lon1), v2 = g.findClosestVertexId((float) lat2, (float) lon2);
        for (int e : g.getEdgeIds(v1)) {
            // The sum test, together with v2 being one end, forces the other end to be v1, so an
            // edge is found whichever way it points: for v1 = 3 and v2 = 5, an edge from 5 to 3
            // sums to 8 and has source 5.
            if (g.getEdgeSource(e) + g.getEdgeTarget(e) == v1 + v2 && (g.getEdgeSource(e) == v2 || g.getEdgeTarget(e) == v2)) {
                return e;
            }
        }
        // -1 when no edge joins the two vertices; callers pass it on as it is.
        return -1;
    }

    @Test
    public void buildsVerticesAndEdgesOfTheWays() {
        Graph g = load(tmp.getRoot(), 1);
        assertEquals(10, g.getVertexCount());
        assertEquals(13, g.getEdgeCount());
        assertEquals(52.5f, g.getMinLat(), 1e-6);
        assertEquals(13.41f, g.getMaxLon(), 1e-6);

        int ostring = edge(g, 52.500, 13.410, 52.505, 13.410);
        RoutingResultSegment seg = g.lookupSegment(ostring);
        assertEquals("Ostring", seg.getName());
        assertEquals(104, seg.getOsmId());
        // 0.005 degrees of latitude at about 111.2 km per degree gives 0.556 km, and the hours
        // equal km over 60, a speed of 60 km/h.
        assertEquals(0.556, seg.getKm(), 0.001);
        assertEquals(seg.getKm() / 60, seg.getH(), 1e-6);
        // A negative reverse cost marks an edge that may only be driven from source to target.
        assertTrue(g.getEdgeReverseCost(ostring) < 0);
        // Only two coordinates, so the way is a straight segment between its end vertices.
        assertEquals(2, seg.getCoords().getCoords().length);
        // the reversed one-way 2<-5 runs from 5 to 2
        int sued = edge(g, 52.500, 13.405, 52.505, 13.405);
        assertEquals(g.findClosestVertexId(52.505f, 13.405f), g.getEdgeSource(sued));
        assertTrue(g.getEdgeReverseCost(sued) < 0);
        assertTrue(g.getEdgeReverseCost(edge(g, 52.5, 13.4, 52.5, 13.405)) > 0);
        // Edge ids run from 0 to 12, so 13 is one past the last.
        assertNull(g.lookupSegment(13));

        int barrier = g.findClosestVertexId(52.5075f, 13.405f);
        // The bollard vertex is no barrier here because load used support bits 1 without
        // SUPPORT_BARRIERS; in the next test, with that bit set, the same vertex reads as a
        // barrier.
        assertFalse(g.isBarrier(barrier));
        assertEquals(2, g.getEdgeIds(barrier).length);
    }

    @Test
    public void extensionsAreAppendedAndLoaded() throws Exception {
        File dir = tmp.getRoot();
        load(dir, 1);
        // Config finds the graph file from the same workDir and prefix that load used.
        File graphFile = new Config(new String[] {"config=osm2po.config", "workDir=" + dir, "prefix=t"}).findGraphFile();
        assertNotNull(graphFile);
        QuadTiles qt = new QuadTiles();
        // One water root spanning lat 52..53 and lon 13..14, which covers the whole sample town.
        qt.createTile((byte) 2, 142, 193);
        // Appends the raster to the existing graph file; afterwards the header lists it under the
        // first byte 0 only.
        GraphBuilder.addExtension(graphFile, (byte) 0, (byte) 0x82, new QuadPix().create(qt, 0));
        assertTrue(new GraphHeader(graphFile).isExtensionExist((byte) 0, (byte) 0x82));
        assertFalse(new GraphHeader(graphFile).isExtensionExist((byte) 1, (byte) 0x82));

        Graph g = new Graph(graphFile, null, 1 | Graph.SUPPORT_EXTENSIONS | Graph.SUPPORT_BARRIERS, false, null);
        assertEquals(2, g.getExtension(QuadPix.class).getPixel(52.5, 13.4));
        // The appended extension leaves the vertex count as it was.
        assertEquals(10, g.getVertexCount());
        assertTrue(g.isBarrier(g.findClosestVertexId(52.5075f, 13.405f)));
        // Without SUPPORT_EXTENSIONS in the support bits, the extension is not loaded.
        assertNull(new Graph(graphFile, null, 1, false, null).getExtension(QuadPix.class));
    }

    @Test
    public void aClosedWayMeetingTheNetAtOneNodeIsSplit() throws Exception {
        File osm = tmp.newFile("ring.osm");
        // Way 1 is the closed square 1-2-3-4-1, and way 2 attaches node 5 to node 1, the ring's
        // only junction.
        Files.write(osm.toPath(), ("<osm><node id='1' lat='51.0' lon='9.0'/><node id='2' lat='51.0' lon='9.01'/>"
                + "<node id='3' lat='51.01' lon='9.01'/><node id='4' lat='51.01' lon='9.0'/><node id='5' lat='50.99' lon='9.0'/>"
                + "<way id='1'><nd ref='1'/><nd ref='2'/><nd ref='3'/><nd ref='4'/><nd ref='1'/><tag k='highway' v='residential'/></way>"
                + "<way id='2'><nd ref='5'/><nd ref='1'/><tag k='highway' v='residential'/></way></osm>").getBytes());
        Main.main(new String[] {"cmd=tjg", "config=osm2po.config", "prefix=r", "workDir=" + tmp.getRoot(), osm.getPath()});
        Graph g = new Graph(new File(tmp.getRoot(), "r_2po.gph"), null, 1, false, null);
        // One edge comes from way 2 and two from the ring, which is cut into halves.
        assertEquals(3, g.getEdgeCount());
        int[] path = new PoiRouter().findPath(g, g.findClosestVertexId(50.99f, 9f), g.findClosestVertexId(51.01f, 9.01f), Float.MAX_VALUE, null);
        // Node 5 reaches the opposite corner 51.01,9.01 over way 2 and one half of the ring.
        assertEquals(2, path.length);
    }
}
