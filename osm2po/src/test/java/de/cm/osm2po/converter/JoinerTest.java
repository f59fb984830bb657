/*
 * Runs the join command tj on the sample file through TilerTest.run and checks the joined way
 * files it writes to the temporary folder. The tests check which ways survive, the nodes and
 * memberships attached to them, and how ways spanning several tiles are shared. They also cover
 * forked join filters and the polygons that PolygonBuilder assembles from the joined ways. Each
 * test reads the output back with TilerTest.read, keyed by way id in a TreeMap so that key lists
 * print in ascending order.
 */
package de.cm.osm2po.converter;

import static de.cm.osm2po.converter.TilerTest.read;
import static de.cm.osm2po.converter.TilerTest.run;
import static org.junit.Assert.*;

import de.cm.osm2po.model.MultiPolygon;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.PolygonBuilder;
import de.cm.osm2po.model.QuadPix;
import de.cm.osm2po.model.QuadTiles;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.OutStreamDisk;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JoinerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Indexes the ways by id; a later way with the same id replaces an earlier one.
     */
    private static Map<Long, Way> ways(File file) {
        Map<Long, Way> map = new TreeMap<>();
        for (Way w : read(file, Way::new)) {
            map.put(w.getId(), w);
        }
        return map;
    }

    @Test
    public void joinsNodesAndMembershipsAndBuildsPolygons() {
        // With the pre-filter off, way 108 is also written, but it is flagged invalid.
        File dir = run(tmp.getRoot(), "cmd=tj", "disablePreFilter=true");
        Map<Long, Way> ways = ways(new File(dir, "jw_51313.2po"));
        assertEquals("[100, 101, 102, 103, 104, 105, 106, 108]", ways.keySet().toString());
        Way west = ways.get(103L);
        Node[] nodes = west.getNodes();
        assertEquals(3, nodes.length);
        assertEquals(7, nodes[2].getId());
        assertEquals(52.510, nodes[2].getLat(), 1e-9);
        assertEquals(201, west.getMemberships()[0].getId());
        assertEquals("B1", west.getMemberships()[0].getName().toString());
        assertTrue(west.isRouteMember());
        assertTrue(ways.get(108L).isInvalid());
        assertTrue(ways.get(106L).getNodes()[1].isBarrier());

        PolygonBuilder pb = new PolygonBuilder(null);
        // a member cut at the border of an extract leaves an open line, which the ring after it survives
        Way border = ways.get(108L);
        // Arrays.copyOf keeps only the first three nodes of way 108, so this copy cannot close
        // into a ring and is collected before the full ways.
        pb.collectMemberships(new Way(border, Arrays.copyOf(border.getNodes(), 3), border.getMemberships()));
        for (Way w : ways.values()) {
            pb.collectMemberships(w);
        }
        Iterator<MultiPolygon> it = pb.iterator();
        assertTrue(it.hasNext());
        MultiPolygon town = it.next();
        // Exactly one multipolygon results, so the open line yields no polygon of its own.
        assertFalse(it.hasNext());
        assertEquals("Musterstadt", town.getName().toString());
        // Same longitude: the point at 52.505 lies inside the town and the point at 52.52 lies
        // outside it.
        assertTrue(town.contains(52.505, 13.405));
        assertFalse(town.contains(52.52, 13.405));
    }

    @Test
    public void waysOverSeveralTilesAreShared() {
        // A tile size of 0.007 splits the sample over several tiles, so way 103 must land in the
        // shared file.
        File dir = run(tmp.getRoot(), "cmd=tj", "tileSize=0.007");
        Map<Long, Way> shared = ways(new File(dir, Joiner.SHARED_WAYS_FILENAME));
        assertTrue(shared.containsKey(103L));
        int n = 0;
        for (File f : dir.listFiles((d, name) -> name.matches("jw_\\d+\\.2po"))) {
            n += ways(f).size();
        }
        assertTrue(n > 0);
        // The shared and per-tile counts add up to the seven ways the default run keeps, so each
        // way is counted in exactly one file.
        assertEquals(7, shared.size() + n);
    }

    @Test
    public void forkedFiltersSelectDisconnectAndRewrite() {
        File rw = new File(tmp.getRoot(), "rw");
        // Forks the join into three filters: a class selector for the ranges -2 to -1 and 40 to
        // 42, a disconnector with node offset 1000, and a rewriter with its own work directory.
        File dir = run(new File(tmp.getRoot(), "w"), "cmd=tj", "extractLevelRefIds=true",
                "joinFilter.class=de.cm.osm2po.converter.joiner.ForkJoinFilter", "joinFilter.fork=sel, disco, rw",
                "sel.joinFilter.class=de.cm.osm2po.converter.joiner.ClazzJoinFilter", "sel.joinFilter.clazzes=-2--1, 40-42",
                "disco.joinFilter.class=de.cm.osm2po.converter.joiner.DisconnectorJoinFilter",
                "disco.joinFilter.disco.offset=1000",
                "rw.joinFilter.class=de.cm.osm2po.converter.joiner.RewriterJoinFilter", "rw.joinFilter.work.dir=" + rw);
        Map<Long, Way> ways = ways(new File(dir, "jw_51313.2po"));
        assertEquals("[100, 101, 102, 106]", ways.keySet().toString());
        Node[] bridge = ways.get(106L).getNodes();
        // The bridge way's first and third nodes come back as 1005 and 1008, while way 100 keeps
        // node id 1.
        assertEquals(1005, bridge[0].getId());
        assertEquals(1008, bridge[2].getId());
        assertEquals(1, ways.get(100L).getNodes()[0].getId());
        // The rewriter's directory holds all seven ways and its own t_tiles.properties,
        // independent of the four ways left in the main output.
        assertEquals(7, ways(new File(rw, "jw_51313.2po")).size());
        assertTrue(new File(rw, "t_tiles.properties").exists());
    }

    @Test
    public void boundingsAndQuadPixSelectNodes() throws Exception {
        // Builds a single tile from a level and two indices and stores its QuadPix in pix.ext for
        // the pix filter.
        QuadTiles qt = new QuadTiles();
        qt.createTile((byte) 2, 142, 193);
        File ext = tmp.newFile("pix.ext");
        OutStreamDisk os = new OutStreamDisk(ext);
        new QuadPix().create(qt, 0).writeToStream(os);
        os.close();
        File dir = run(new File(tmp.getRoot(), "w"), "cmd=tj",
                "joinFilter.class=de.cm.osm2po.converter.joiner.ForkJoinFilter", "joinFilter.fork=box, pix",
                "box.joinFilter.class=de.cm.osm2po.converter.joiner.DefaultJoinFilter",
                "box.joinFilter.boundings=52.499,13.399, 52.501,13.411",
                "pix.joinFilter.class=de.cm.osm2po.converter.joiner.QuadPixJoinFilter",
                "pix.joinFilter.link.ext=" + ext);
        assertEquals("[100, 103, 104, 105]", ways(new File(dir, "jw_51313.2po")).keySet().toString());
        // The QuadPix filter also writes the nodes it selects to qpixnodes.2po; twenty are
        // expected.
        assertEquals(20, read(new File(dir, "qpixnodes.2po"), OsmNode::new).size());
    }
}
