/*
 * Round-trip tests of the stream primitives. An OsmNode is written twice to a disk file and read
 * back until end of file, IntIntBag and LongArray are checked for sorting, duplicates and lookups,
 * and Boundings is tested both as a box and as a polygon.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.*;

import de.cm.osm2po.model.Boundings;
import de.cm.osm2po.model.OsmNode;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrimitivesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void osmNodeRoundTripOnDisk() throws Exception {
        File f = tmp.newFile();
        OsmNode node = new OsmNode(52.5, 13.4);
        // 300000000000 is beyond the int range of about 2.1 billion, so the id must survive as a
        // full long.
        node.setId(300000000000L);
        // The sharp s is outside ASCII, so the name's character encoding is exercised and not just
        // its length.
        node.setName(new VarString("Stra\u00dfe"));
        node.setAny(new IntSet(2));
        node.setBarrier(true);
        OutStream os = new OutStreamDisk(f);
        node.writeToStream(os);
        // Two records back to back show that each one ends where the next begins: the loop below
        // must count exactly two.
        node.writeToStream(os);
        os.close();

        InStream is = new InStreamDisk(f);
        int n = 0;
        while (!is.isEof()) {
            OsmNode read = new OsmNode().readFromStream(is);
            assertEquals(300000000000L, read.getId());
            assertEquals("Stra\u00dfe", read.getName().toString());
            assertEquals(52.5, read.getLat(), 1e-7);
            assertEquals(13.4, read.getLon(), 1e-7);
            assertTrue(read.isBarrier());
            assertTrue(read.getAny() instanceof IntSet);
            n++;
        }
        is.close();
        assertEquals(2, n);
    }

    @Test
    public void bagSortsAndKeepsSortedAfterStream() {
        IntIntBag bag = new IntIntBag();
        // Key 5 maps to indices 0, 2 and 6, key 1 to 1 and 5, key 3 to 3 and key 9 to 4; key 4 is
        // absent.
        int[] keys = {5, 1, 5, 3, 9, 1, 5};
        for (int i = 0; i < keys.length; i++) {
            bag.add(keys[i], i);
        }
        // Sorted before writing, while the read copy is queried without sorting, so the sorted
        // order has to come through the stream.
        bag.sort();
        RandomAccessArray raa = new RandomAccessArray();
        bag.writeToStream(raa);
        IntIntBag read = new IntIntBag().readFromStream(raa);
        int[] all = read.getAll(5);
        // The order of the values under one key is not asserted, so they are sorted here first.
        Arrays.sort(all);
        assertArrayEquals(new int[] {0, 2, 6}, all);
        assertEquals(3, read.get(3));
        assertNull(read.getAll(4));
        assertEquals(IntIntBag.NULLVALUE, read.get(4));
    }

    @Test
    public void longArrayShrinksToSortedSet() {
        LongArray a = new LongArray();
        long[] vals = {7, 3, 7, 1, 3, 200000};
        for (long v : vals) {
            a.push(v);
        }
        // {7, 3, 7, 1, 3, 200000} becomes the sorted unique {1, 3, 7, 200000}, in which 7 sits at
        // index 2.
        a.shrinkToSet();
        assertArrayEquals(new long[] {1, 3, 7, 200000}, a.toPrimitive());
        assertEquals(2, a.searchAny(7));
        assertEquals(LongArray.NOTFOUND, a.searchAny(5));
    }

    @Test
    public void boundingsAsBoxAndPolygon() {
        // The point 10.5,20.5 falls inside the 20..21 and 10..11 ranges of the box string, given
        // here in swapped order.
        assertTrue(new Boundings("20,10,21,11", true).contains(10.5, 20.5));
        // The triangle has corners 0,0, 0,10 and 10,0, so it holds points whose coordinates sum to
        // at most 10: 2,2 sums to 4 and 8,8 to 16.
        Boundings triangle = new Boundings("0,0,0,10,10,0", false);
        assertTrue(triangle.contains(2, 2));
        assertFalse(triangle.contains(8, 8));
    }
}
