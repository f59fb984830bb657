package de.cm.osm2po.primitives;

import static org.junit.Assert.*;

import de.cm.osm2po.errors.LangEnum;
import de.cm.osm2po.errors.Osm2poErrorEnum;
import de.cm.osm2po.errors.Osm2poException;
import de.cm.osm2po.misc.Base32;
import de.cm.osm2po.model.Boundings;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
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
        node.setId(300000000000L);
        node.setName(new VarString("Stra\u00dfe"));
        node.setAny(new IntSet(2));
        node.setBarrier(true);
        OutStream os = new OutStreamDisk(f);
        node.writeToStream(os);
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
        int[] keys = {5, 1, 5, 3, 9, 1, 5};
        for (int i = 0; i < keys.length; i++) {
            bag.add(keys[i], i);
        }
        bag.sort();
        RandomAccessArray raa = new RandomAccessArray();
        bag.writeToStream(raa);
        IntIntBag read = new IntIntBag().readFromStream(raa);
        int[] all = read.getAll(5);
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
        a.shrinkToSet();
        assertArrayEquals(new long[] {1, 3, 7, 200000}, a.toPrimitive());
        assertEquals(2, a.searchAny(7));
        assertEquals(LongArray.NOTFOUND, a.searchAny(5));
    }

    @Test
    public void indexRawFetchesByIndex() throws Exception {
        IndexRaw<OsmNode> index = new IndexRaw<>();
        index.create(tmp.getRoot(), null);
        for (int i = 0; i < 3; i++) {
            OsmNode n = new OsmNode(i, i);
            n.setId(100 + i);
            assertEquals(i, index.push(n));
        }
        RandomAccessArray raa = new RandomAccessArray();
        index.build(raa);
        index.connect(raa);
        assertEquals(102, index.fetch(2, new OsmNode()).getId());
        assertEquals(100, index.fetch(0, new OsmNode()).getId());
        assertNull(index.fetch(3, new OsmNode()));
    }

    @Test
    public void dictionaryFindsExactAndPrefix() throws Exception {
        Dictionary<VarString> dic = new Dictionary<>();
        dic.create(tmp.getRoot(), null);
        dic.add(1, new VarString("berlin"));
        dic.add(2, new VarString("bern"));
        dic.add(3, new VarString("aachen"));
        dic.add(4, new VarString("berlin"));
        RandomAccessArray raa = new RandomAccessArray();
        raa.writeByte((byte) 7);
        dic.build(raa);
        raa.setReadIndex(1);
        dic.connect(raa);

        assertArrayEquals(new int[] {1, 4}, dic.get(new VarString("berlin")));
        assertNull(dic.get(new VarString("ber")));
        VarString key = new VarString();
        int pos = dic.find(new VarString("ber"));
        assertNotNull(dic.fetch(pos, key));
        assertEquals("berlin", key.toString());
        dic.fetch(pos + 1, key);
        assertEquals("bern", key.toString());
        assertNull(dic.fetch(pos + 2, key));
    }

    @Test
    public void linesChainIntoRings() {
        LatLons line = new LatLons();
        long a = LatLon.toCoord(0, 0), b = LatLon.toCoord(0, 1), c = LatLon.toCoord(1, 1);
        assertTrue(line.concat(new LatLons(new long[] {a, b}), true));
        assertFalse(line.concat(new LatLons(new long[] {a, c}), true));
        // reversed segment c->b chains as b->c
        assertTrue(line.concat(new LatLons(new long[] {c, b}), true));
        assertTrue(line.concat(new LatLons(new long[] {c, a}), false));
        assertEquals(0, line.findLastRing());
        assertTrue(line.area() > 0);
        line.reverse();
        assertTrue(line.area() < 0);

        LatLons tail = new LatLons(new long[] {a, b, c, b});
        assertEquals(1, tail.findLastRing());
        LatLons ring = tail.crop(1);
        assertArrayEquals(new long[] {b, c, b}, ring.getCoords());
        assertArrayEquals(new long[] {a}, tail.getCoords());
    }

    @Test
    public void boundingsAsBoxAndPolygon() {
        Boundings box = new Boundings("10,20, 11,21", false);
        assertTrue(box.contains(10.5, 20.5));
        assertFalse(box.contains(20.5, 10.5));
        assertTrue(new Boundings("20,10,21,11", true).contains(10.5, 20.5));
        Boundings triangle = new Boundings("0,0,0,10,10,0", false);
        assertTrue(triangle.contains(2, 2));
        assertFalse(triangle.contains(8, 8));
    }

    @Test
    public void base32AndErrors() {
        byte[] bytes = {0, 1, -1, 127, 42};
        String s = Base32.encode(bytes);
        assertTrue(s.startsWith("A"));
        assertArrayEquals(bytes, Base32.decode(s));

        Osm2poException e = new Osm2poException(Osm2poErrorEnum.ERR_PARAMETER_INVALID, "cmd", "x");
        assertEquals("Parameter 'cmd' hat einen ung\u00fcltigen Wert 'x'", e.getLocalizedMessage(LangEnum.findByCode("de")));
        assertEquals(Osm2poErrorEnum.ERR_PARAMETER_INVALID, new Osm2poException(e).getError());
        Osm2poException wrapped = new Osm2poException(new IllegalStateException("boom"));
        assertEquals(Osm2poErrorEnum.ERR_UNEXPECTED_EXCEPTION, wrapped.getError());
        assertTrue(wrapped.getLocalizedMessage(null).contains("boom"));
    }
}
