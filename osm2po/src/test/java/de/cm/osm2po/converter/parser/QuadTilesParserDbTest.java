/*
 * Checks, against a live PostgreSQL test database, that quad tile rows are parsed into a graph
 * carrying a QuadPix extension and are also written out as OSM files. createTables fills two
 * tables before the test, and dropTables removes them and closes the shared connection afterwards,
 * so the test always starts from the same rows. The test runs the main entry point with cmd=tjgp,
 * using QuadTilesParserDb as parser and first post processor and QuadTilesOsmWriter for qt_base.
 * It then checks the image, both OSM files and a route on the loaded graph.
 */
package de.cm.osm2po.converter.parser;

import static org.junit.Assert.*;

import de.cm.osm2po.Main;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.QuadPix;
import de.cm.osm2po.model.QuadTiles;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.PoiRouter;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuadTilesParserDbTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Connection db;

    @Before
    public void createTables() throws Exception {
        db = DriverManager.getConnection(URL, "postgres", "");
        try (Statement st = db.createStatement()) {
            // Removes tables left behind by an aborted run, which would otherwise make the CREATE
            // statements fail.
            st.execute("DROP TABLE IF EXISTS qt_base, qt_ovl");
            // qid takes the path from QuadTiles.calcPath, qlevel is 0 for roots and 1 for
            // quadrants, qkind is 2 for water and 1 for land, and quad is the quadrant number.
            st.execute("CREATE TABLE qt_base (qid bigint, qlevel int, qkind int, quad int)");
            st.execute("CREATE TABLE qt_ovl (qid bigint, qlevel int, qkind int, quad int)");
            // row 142 (lat 52): water, land, water; row 143: water, split (top right land), water
            int[][] roots = {{142, 193, 2}, {142, 194, 1}, {142, 195, 2}, {143, 193, 2}, {143, 194, 2}, {143, 195, 2}};
            // Each entry is {y, x, kind}; by the comments here and in QuadTilesTest, y - 90 is the
            // southern latitude and x - 180 the western longitude, so 142,193 spans lat 52..53 and
            // lon 13..14.
            for (int[] r : roots) {
                st.execute("INSERT INTO qt_base VALUES (" + QuadTiles.calcPath(r[0], r[1]) + ",0," + r[2] + ",0)");
            }
            // Splits root 143,194 into quadrants 0 to 3, of which only quadrant 3, the top right
            // one, is land.
            for (byte q = 0; q < 4; q++) {
                st.execute("INSERT INTO qt_base VALUES (" + QuadTiles.calcPath(143, 194, q) + ",1," + (3 == q ? 1 : 2) + "," + q + ")");
            }
            // qt_ovl holds only the root 143,193 and is read along with qt_base through
            // parser.tables.
            st.execute("INSERT INTO qt_ovl VALUES (" + QuadTiles.calcPath(143, 193) + ",0,2,0)");
        }
    }

    @After
    public void dropTables() throws Exception {
        try (Statement st = db.createStatement()) {
            st.execute("DROP TABLE qt_base");
            st.execute("DROP TABLE qt_ovl");
        }
        db.close();
    }

    @Test
    public void waterTilesBecomeARoutableGraphWithQuadPix() throws Exception {
        File dir = tmp.getRoot();
        Main.main(new String[] {"cmd=tjgp", "config=osm2po.config", "prefix=q", "workDir=" + dir, "db.url=" + URL,
                "parser.class=" + QuadTilesParserDb.class.getName(), "parser.tables=qt_base, qt_ovl",
                "parser.tag=route/ferry", "parser.osm=true", "postp.0.class=" + QuadTilesParserDb.class.getName(),
                "postp.1.class=de.cm.osm2po.postp.QuadTilesOsmWriter", "postp.1.tables=qt_base"});
        assertTrue(new File(dir, "quadpix.ext.jpg").length() > 0);
        assertTrue(new String(Files.readAllBytes(new File(dir, "quadnet.osm").toPath())).contains("<tag k=\"route\" v=\"ferry\"/>"));

        // SUPPORT_EXTENSIONS is needed here, since without it getExtension returns null (see
        // GraphTest).
        Graph g = new Graph(new File(dir, "q_2po.gph"), null, 1 | Graph.SUPPORT_EXTENSIONS, false, null);
        QuadPix pix = g.getExtension(QuadPix.class);
        // 52.5,14.5 lies in the land root 142,194; 53.5,13.5 lies in root 143,193, the only row of
        // qt_ovl, and reads 6 rather than the kind 2 stored in qt_base.
        assertEquals(1, pix.getPixel(52.5, 14.5));
        assertEquals(6, pix.getPixel(53.5, 13.5));
        // Start and target lie in the water roots on either side of the land root 142,194, so the
        // route has to bend through row 143 and needs at least two edges.
        int s = g.findClosestVertexId(52.5f, 13.5f), t = g.findClosestVertexId(52.5f, 15.5f);
        int[] path = new PoiRouter().findPath(g, s, t, Float.MAX_VALUE, null);
        assertTrue(path.length >= 2);
        for (OverlayEdge e : OverlayGraph.translatePath(g, path)) {
            for (long c : e.getGeometry().getCoords()) {
                // Bit 2 is set for water (2, and the 6 above) and clear for land (1), so no point
                // of the route may touch land.
                assertEquals(2, 2 & pix.getPixel(LatLon.latOf(c), LatLon.lonOf(c)));
            }
        }

        String osm = new String(Files.readAllBytes(new File(dir, "q_qt_base.osm").toPath()));
        // split yields one piece more than there are matches; the nine ways are the five unsplit
        // roots and the four quadrants.
        assertEquals(9, osm.split("<way ").length - 1);
        // corners shared by neighbouring tiles are one node: 4 x 3 of the roots, 5 more of the quads
        assertEquals(17, osm.split("<node ").length - 1);
        assertTrue(osm.contains("v=\"land\""));
    }
}
