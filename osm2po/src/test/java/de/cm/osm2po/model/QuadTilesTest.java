/*
 * Tests the in-memory quad tile tree: path encoding and decoding, lookup of a tile or of its
 * nearest existing ancestor, neighbour search, and the QuadPix raster built from the tree with its
 * stream and image round trips. Both tests first call build, which fills the shared qt and quads
 * with one split root and its whole right neighbour. JUnit makes a fresh instance for each test,
 * so neither test sees the other's tiles.
 */
package de.cm.osm2po.model;

import static org.junit.Assert.*;

import de.cm.osm2po.primitives.RandomAccessArray;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuadTilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final QuadTiles qt = new QuadTiles();
    /**
     * Indexed by quadrant number, so quads[3] is the tile found at the TOP_RIGHT path.
     */
    private QuadTiles.Tile[] quads = new QuadTiles.Tile[4];

    // root (y=100, x=20) = lat 10..11, lon -160..-159, split into four; its right neighbour is whole
    private QuadTiles.Tile build() {
        QuadTiles.Tile root = qt.createTile((byte) 2, QuadTiles.calcPath(100, 20));
        // Quadrant 2 is the top left one: the land pixel 1 is read at 10.75,-159.75, which lies in
        // the upper half and the western half of the root.
        byte[] kinds = {2, 2, 1, 2};
        for (byte q = 0; q < 4; q++) {
            quads[q] = root.createTile(kinds[q], q);
        }
        return qt.createTile((byte) 2, 100, 21);
    }

    @Test
    public void pathsEncodeDecodeAndNeighboursAreFound() {
        QuadTiles.Tile right = build();
        long path = QuadTiles.calcPath(100, 20, QuadTiles.TOP_RIGHT);
        assertSame(quads[3], qt.findTile(path));
        assertEquals(path, qt.calcTilePath(quads[3]));
        assertEquals(1, QuadTiles.calcPathLevel(path));
        assertEquals(QuadTiles.calcPath(100, 20), QuadTiles.calcParentPath(path));
        // No tile exists two levels down, under quadrant 3 and then 1, so the lookup falls back to
        // the deepest existing ancestor.
        assertSame(quads[3], qt.findAncestorOrSelfTile(QuadTiles.calcPath(100, 20, (byte) 3, (byte) 1)));
        // Quadrant 3 spans lat 10.5..11 and lon -159.5..-159, so its centre is 10.75,-159.25.
        assertEquals("10.75,-159.25", QuadTiles.calcCenter(quads[3]).toString());

        List<QuadTiles.Tile> adj = qt.findAdjacentTilesOf(quads[0]);
        // Only the three siblings touch quads[0], since no tile exists west of or below the root.
        assertEquals(3, adj.size());
        assertTrue(adj.contains(quads[1]) && adj.contains(quads[2]) && adj.contains(quads[3]));
        // the larger right tile is also the top right one, and listed once
        assertEquals(Arrays.asList(quads[3], right), qt.findAdjacentTilesOf(quads[1]));
        // No tile exists south of the root, in row 99.
        assertNull(qt.findAdjacentBottomRightTileOf(quads[1]));
    }

    @Test
    public void quadPixAnswersPixelsAndCollisions() throws Exception {
        build();
        QuadPix pix = new QuadPix().create(qt, 1);
        assertEquals(2, pix.getPixel(10.25, -159.75));
        assertEquals(1, pix.getPixel(10.75, -159.75));
        // 12.5 lies north of every tile, where the raster holds 0.
        assertEquals(0, pix.getPixel(12.5, -159.75));
        // through the water quads into the right tile
        assertTrue(pix.isCollisionFree(1, 10.25, -159.75, 10.4, -158.2));
        // over the land quad, and into empty cells
        assertFalse(pix.isCollisionFree(1, 10.25, -159.75, 10.75, -159.75));
        assertFalse(pix.isCollisionFree(1, 10.25, -159.75, 9.5, -159.75));

        RandomAccessArray raa = new RandomAccessArray();
        pix.writeToStream(raa);
        QuadPix read = new QuadPix().readFromStream(raa);
        assertEquals(1, read.getPixel(10.75, -159.75));
        File img = new File(tmp.getRoot(), "pix.jpg");
        // The image is written from the copy read back, so it shows that the raster came through
        // the stream.
        read.writeToImageFile(img, "jpg");
        assertTrue(img.length() > 0);
    }
}
