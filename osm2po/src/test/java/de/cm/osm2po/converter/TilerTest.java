/*
 * Runs the tiling command t on a sample OSM file and checks the raw way, relation, node, POI and
 * bridge reference files it produces. run appends the fixed config, the prefix t, the work
 * directory and the input file to the caller's arguments and calls Main.main in process. read
 * checks the leading type byte of a file and then decodes records until end of file. JoinerTest
 * reuses both helpers.
 */
package de.cm.osm2po.converter;

import static org.junit.Assert.*;

import de.cm.osm2po.Main;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarLong;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TilerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the program on the sample file shipped with the main code. */
    public static File run(File dir, String... args) {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        // With prefix t, output names carry that prefix, for example t_pois.2po.
        all.add("config=osm2po.config");
        all.add("prefix=t");
        all.add("workDir=" + dir);
        all.add("sample.osm");
        Main.main(all.toArray(new String[0]));
        return dir;
    }

    /** Reads the records of a file that starts with the type byte of T. */
    public static <T extends Var<?>> List<T> read(File file, Supplier<T> holder) {
        List<T> list = new ArrayList<>();
        InStream is = new InStreamDisk(file);
        // This instance only supplies the expected type id; it is never filled or returned.
        T first = holder.get();
        // A file of another record type fails here before any record is read.
        assertEquals(VarTypeDesk.typeIdOf(first), is.readByte());
        while (!is.isEof()) {
            // Each record gets a fresh instance, because every element added to the list must be a
            // distinct object. A file holding only the type byte yields an empty list.
            T t = holder.get();
            t.readFromStream(is);
            list.add(t);
        }
        is.close();
        return list;
    }

    private static Map<Long, OsmWay> ways(File dir) {
        // A HashMap has no order, which is why the id check below sorts the keys through a
        // TreeSet.
        Map<Long, OsmWay> map = new HashMap<>();
        for (OsmWay w : read(new File(dir, Tiler.RAW_WAYS_FILENAME), OsmWay::new)) {
            map.put(w.getId(), w);
        }
        return map;
    }

    @Test
    public void tilesWaysRelationsAndReferencedNodes() {
        File dir = run(tmp.getRoot(), "cmd=t");
        Map<Long, OsmWay> ways = ways(dir);
        // The default run keeps seven ways, 100 to 106.
        assertEquals(Arrays.asList(100L, 101L, 102L, 103L, 104L, 105L, 106L), new ArrayList<>(new java.util.TreeSet<>(ways.keySet())));
        OsmWay primary = ways.get(103L);
        assertEquals(15, primary.getClazz());
        assertEquals(50, primary.getKmh());
        assertEquals(7, primary.getFlags());
        assertEquals("Westallee", primary.getName().toString());
        assertTrue(ways.get(104L).isOneWay());
        assertFalse(ways.get(100L).isOneWay());
        OsmWay reverse = ways.get(105L);
        assertTrue(reverse.isOneWay());
        // Way 105 is one-way, and its first node reference is 5.
        assertEquals(5L, reverse.getRef(0));
        assertTrue(ways.get(106L).isBridge());

        List<OsmRelation> rels = read(new File(dir, Tiler.RAW_RELATIONS_FILENAME), OsmRelation::new);
        assertEquals(3, rels.size());
        // The three relations come in file order, and only their class bytes and the last one's
        // name are checked.
        assertEquals((byte) 0x81, rels.get(0).getClazz());
        assertEquals((byte) 0x91, rels.get(1).getClazz());
        assertEquals((byte) 0xca, rels.get(2).getClazz());
        assertEquals("Musterstadt", rels.get(2).getName().toString());

        List<OsmNode> nodes = read(new File(dir, "tn_51313.2po"), OsmNode::new);
        assertEquals(10, nodes.size());
        for (OsmNode n : nodes) {
            assertTrue(n.getId() <= 10);
            // The equality check runs both ways: node 10 must be a barrier and every other node
            // must not be.
            assertEquals(10 == n.getId(), n.isBarrier());
        }

        // the configured PoiNodeTagResolver writes the matching nodes
        List<OsmNode> pois = read(new File(dir, "t_pois.2po"), OsmNode::new);
        assertEquals(2, pois.size());
        assertEquals(20, pois.get(0).getId());
        assertEquals(1, pois.get(0).getClazz());
        assertEquals("Zum Nordtor", pois.get(1).getName().toString());
        assertEquals(3, pois.get(1).getClazz());
    }

    @Test
    public void withoutPreFilterAllIsKeptAndLevelRefsAreExtracted() {
        File dir = run(tmp.getRoot(), "cmd=t", "disablePreFilter=true", "extractLevelRefIds=true");
        Map<Long, OsmWay> ways = ways(dir);
        // Without the pre-filter, nine ways are written, and way 107 is kept but marked invalid.
        assertEquals(9, ways.size());
        assertTrue(ways.get(107L).isInvalid());
        assertFalse(ways.get(100L).isInvalid());
        assertEquals(18, read(new File(dir, "tn_51313.2po"), OsmNode::new).size());
        List<Long> bridgeRefs = new ArrayList<>();
        for (VarLong l : read(new File(dir, Tiler.BRIDGE_REFS_FILENAME), VarLong::new)) {
            bridgeRefs.add(l.getLong());
        }
        // The bridge references must appear in this order, 5, 10 and 8, not sorted.
        assertEquals(Arrays.asList(5L, 10L, 8L), bridgeRefs);
    }

    @Test
    public void waysWithoutNodesKeepTheirTaggedSpeedAndLevel() throws Exception {
        File osm = tmp.newFile("ways.osm");
        // The way references nodes 1 and 2, which the file never defines, and carries maxspeed 20
        // and bridge=no.
        Files.write(osm.toPath(), ("<osm><way id=\"1\"><nd ref=\"1\"/><nd ref=\"2\"/><tag k=\"maxspeed\" v=\"20\"/>"
                + "<tag k=\"highway\" v=\"primary\"/><tag k=\"bridge\" v=\"no\"/></way></osm>").getBytes());
        // The extra argument overrides the tag rule for highway=primary, so the way's values come
        // from this line and the tags.
        Main.main(new String[] {"cmd=t", "config=osm2po.config", "prefix=w", "workDir=" + tmp.getRoot(),
                "wtr.tag.highway.primary=1,15,70, 0x3", osm.getPath()});
        OsmWay way = ways(tmp.getRoot()).get(1L);
        // The speed is the tagged 20, not taken from the override line, and the flags equal its
        // 0x3, which is 3.
        assertEquals(20, way.getKmh());
        assertEquals(3, way.getFlags());
        assertFalse(way.isBridge());
    }
}
