/*
 * Stores a quadtree for each 1x1 degree cell of a 180x360 grid. Each cell's root tile can be split
 * into four quads, recursively down to level 15. A tile is addressed either by reference or by a
 * packed long path (cell index, level, two bits per quad), which calcPath and calcTilePath build
 * and findTile and calcParentPath read. Neighbour searches climb to the nearest ancestor whose
 * sibling or grid cell borders the tile, then descend along mirrored quads, wrapping around both
 * grid edges. overlayKind copies full coverage from a second container into flag bits of this
 * container's leaves, first refining this tree where the overlay is finer.
 */
package de.cm.osm2po.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for QuadTiles in an 1x1 degree grid
 */
public class QuadTiles {

	/**
	 * The kind values 0..2 fit in the low two bits; overlayKind ORs further flags into bits 2..7
	 * of a leaf's kind, after which that kind no longer equals these constants.
	 */
	public static final byte TILE_KIND_EMPTY	= 0;
	public static final byte TILE_KIND_BOTH	    = 1;
    public static final byte TILE_KIND_FULL     = 2;

	/**
	 * Bit 0 of a quad index selects the right half and bit 1 the top half, so adding 1 moves a
	 * quad right and adding 2 moves it up; findAdjacentTileOf relies on these offsets.
	 */
	public static final byte BOTTOM_LEFT	= 0;
	public static final byte BOTTOM_RIGHT	= 1;
	public static final byte TOP_LEFT		= 2;
	public static final byte TOP_RIGHT		= 3;

	protected static final byte BOTTOM_LEFT_MASK	= 1; // 1 << BOTTOM_LEFT,  0001
	protected static final byte BOTTOM_RIGHT_MASK	= 2; // 1 << BOTTOM_RIGHT, 0010
	protected static final byte TOP_LEFT_MASK		= 4; // 1 << TOP_LEFT,     0100
	protected static final byte TOP_RIGHT_MASK		= 8; // 1 << TOP_RIGHT,    1000

	protected static final byte BOTTOM_MASK	= 3; // BOTTOM_LEFT_MASK | BOTTOM_RIGHT_MASK, 0011
	protected static final byte LEFT_MASK	= 5; // BOTTOM_LEFT_MASK | TOP_LEFT_MASK,     0101
	protected static final byte TOP_MASK	   = 12; // TOP_LEFT_MASK | TOP_RIGHT_MASK,       1100
	protected static final byte RIGHT_MASK		= 10; // BOTTOM_RIGHT_MASK | TOP_RIGHT_MASK,   1010

	////////////////////////////////////////////////////////////////////////////

	private final RootTile[][] grid;
	/**
	 * Last id handed out; every new Tile of this container increments it first, so ids start at 1,
	 * are never reused, and getMaxId counts every tile ever created, replaced ones included.
	 */
	private int maxId;
	/**
	 * Deepest level ever created in this container; it only grows.
	 */
	private byte maxLevel;

	public QuadTiles() {
		// Indexed [y][x]; calcCenter maps row y to latitude y-90 and column x to longitude x-180
		// for the cell's bottom-left corner.
		grid = new RootTile[180][360];
	}

	public final int getMaxId() {
		return maxId;
	}

	public final byte getMaxLevel() {
		return maxLevel;
	}

	////////////////////////////////////////////////////////////////////////////

	public abstract class Tile {
		private final int id;
		private       byte kind;
		/**
		 * Null until the first child is created, then four slots, any of which stays null if only
		 * some quads were created.
		 */
		private QuadTile [] quadTiles;

		private Tile(byte kind) {
			id = ++maxId;
			this.kind = kind;
		}

		public final int getId() {
			return id;
		}

		public final byte getKind() {
			return kind;
		}

		public final boolean isLeaf() {
			return null == quadTiles;
		}

        /**
         * Returns the size in degrees.
         *
         * @return The degree extension of this quad tile.
         *         0.5 at level 1, 1.0 if root.
         */
		public final double getSize() {
			// The size halves per level: level 2 gives 0.25 degrees, level 15 gives 1/32768.
			return 1d / (1 << getLevel());
		}

		public abstract Tile getParent();

		public abstract byte getLevel();

		public abstract byte getQuad();

        /**
         * Creates a quad tile in the next level below <code>quad</code>.
         *
         * @param kind  Initial value for the kind field.
         * @param quad  0 <= <code>quad</code> <= 3
         * @return      The new tile.
         * @throws IllegalArgumentException if the maximum level of 15 is exceeded
         */
		public final Tile createTile(byte kind, byte quad) {
			final byte level = (byte)(getLevel() + 1);
			// The path format stores the level in four bits, so 15 is the deepest level it can
			// encode.
			if (level > 15) {
				throw new IllegalArgumentException("QuadTile-Level exceeds 15"); // important for Path building
			}
			if (level > maxLevel) {
				maxLevel = level;
			}
			// The array is allocated lazily. Creating a quad that already exists replaces it and
			// gives the new tile a fresh id, and a quad outside 0..3 throws
			// ArrayIndexOutOfBoundsException.
			if (null == quadTiles) {
				quadTiles = new QuadTile[4];
			}
			final QuadTile qt = new QuadTile(kind, quad, level, this);
			quadTiles[quad] = qt;
			return qt;
		}

        /**
         * Returns the tile denoted by <code>quad</code>
         *
         * @param quad   0..3
         * @return       null if <code>isLeaf()</code>
         */
		public final Tile getTile(byte quad) {
			if (null == quadTiles) {
				return null;
			}
			return quadTiles[quad];
		}

		public String toString() {
			return this.getClass().getSimpleName() + " [id=" + getId()
					+ ", center=" + QuadTiles.calcCenter(this)
					+ ", kind=" + getKind()
					+ ", isLeaf=" + isLeaf()
					+ ", level=" + getLevel()
					+ ", quad=" + getQuad()
					+ ", size=" + getSize() + "]";
		}
	}

	public final class RootTile extends Tile {
		private final int y, x; // 0..179, 0..359

		private RootTile(byte kind, int y, int x) {
			super(kind);
			this.y = y;
			this.x = x;
		}

		public final int getY() {
			return y;
		}

		public final int getX() {
			return x;
		}

		public Tile getParent() {
			return null;
		}

		public byte getLevel() {
			return 0;
		}

		public byte getQuad() {
			return 0;
		}
	}

	public final class QuadTile extends Tile {
		private final byte quad;
		private final Tile parent;
		private final byte level;

		private QuadTile(byte kind, byte quad, byte level, Tile parent) {
			super(kind);
			this.quad = quad;
			this.level = level;
			this.parent = parent;
		}

		public Tile getParent() {
			return parent;
		}

		public byte getLevel() {
			return level;
		}

		public byte getQuad() {
			return quad;
		}
	}

	/**
	 * Stores a new root in the cell, replacing any tree already there.
	 */
	public final Tile createTile(byte kind, int y, int x) {
		if (y < 0 || y >= 180) {
			throw new ArrayIndexOutOfBoundsException(y);
		}
		if (x < 0 || x >= 360) {
			throw new ArrayIndexOutOfBoundsException(x);
		}
		final RootTile rt = new RootTile(kind, y, x);
		grid[y][x] = rt;
		return rt;
	}

	public final Tile createTile(byte kind, long path) {
		// Only the cell index (low 16 bits) and the level (next 4 bits) are read; for example,
		// path 32580 gives y=90 and x=180.
		int yx = (int)(path & 0xFFFF); path >>>= 16;
		int y  = yx / 360;
		int x  = yx -y*360;
		int level = (int)(path & 0x0F); path >>>= 4;
		if (level > 0) {
			throw new IllegalArgumentException("RootTile level must be 0");
		}
		return createTile(kind, y, x);
	}

	public final Tile findAdjacentTopRightTileOf(Tile tile) {
		Tile tileTopRight = null;

		// a bottom-left quad has its top-right neighbour as sibling
		if (tile.getLevel() > 0 && BOTTOM_LEFT == tile.getQuad()) {
			tileTopRight = tile.getParent().getTile(TOP_RIGHT);
		} else {

			// Otherwise the top-right tile is the right neighbour of the top neighbour, and that
			// top neighbour may be coarser than tile.
			Tile tileTop = findAdjacentTileOf(tile, BOTTOM_MASK, +2, +1, 0);
			if (null == tileTop) {
				return null;
			}
			// A coarser top neighbour shares its bottom-right corner with tile only if tile is a
			// top-right quad at every level up to the neighbour's. Otherwise the corner lies
			// inside that neighbour's bottom edge, the diagonal area belongs to the top neighbour
			// itself, and null is returned. The reassigned tile is used only for this check.
			while (tileTop.getLevel() < tile.getLevel()) { // top neighbour is coarser
				if (TOP_RIGHT != tile.getQuad()) {
					return null;
				}
				tile = tile.getParent();
			}

			tileTopRight = findAdjacentTileOf(tileTop, LEFT_MASK, +1, 0, +1);
		}

		final List<Tile> tileList = new ArrayList<Tile>();
		// Only bottom-left quads are followed, so at most the one leaf touching the shared corner
		// is collected; any other count raises the exception below.
		collectBorderTilesOf(tileTopRight, tileList, BOTTOM_LEFT_MASK);
		if (tileList.size() == 0) {
			return null;
		}
		if (tileList.size() == 1) {
			return tileList.get(0);
		}

		throw new IllegalStateException("Sth. went terribly wrong");
	}

	public final Tile findAdjacentBottomRightTileOf(Tile tile) {
		Tile tileBottomRight = null;
		// a top-left quad has its bottom-right neighbour as sibling
		if (tile.getLevel() > 0 && TOP_LEFT == tile.getQuad()) {
			tileBottomRight = tile.getParent().getTile(BOTTOM_RIGHT);
		} else {

			// This mirrors findAdjacentTopRightTileOf: the bottom neighbour is found with a -2
			// quad offset and -1 row, and then its right neighbour is taken.
			Tile tileBottom = findAdjacentTileOf(tile, TOP_MASK, -2, -1, 0);
			if (null == tileBottom) {
				return null;
			}
			// Same corner test as in the top-right case, this time requiring bottom-right quads.
			while (tileBottom.getLevel() < tile.getLevel()) { // bottom neighbour is coarser
				if (BOTTOM_RIGHT != tile.getQuad()) {
					return null;
				}
				tile = tile.getParent();
			}

			tileBottomRight = findAdjacentTileOf(tileBottom, LEFT_MASK, +1, 0, +1);
		}

		final List<Tile> tileList = new ArrayList<Tile>();
		collectBorderTilesOf(tileBottomRight, tileList, TOP_LEFT_MASK);
		if (tileList.size() == 0) {
			return null;
		}
		if (tileList.size() == 1) {
			return tileList.get(0);
		}

		throw new IllegalStateException("Sth. went terribly wrong");
	}

	public final List<Tile> findAdjacentTilesOf(Tile tile) {
		final List<Tile> tileList = new ArrayList<Tile>();

		// Only leaves along the bottom edge (quads 0 and 1) of the top neighbour touch tile; for
		// example, two level-3 leaves can lie above one level-2 tile.
		Tile tileTop = findAdjacentTileOf(tile, BOTTOM_MASK, +2, +1, 0);
		collectBorderTilesOf(tileTop, tileList, BOTTOM_MASK); // == 0011

		// Same for the left edge of the right neighbour. Only the top side, the right side and the
		// two right-hand diagonals are searched, not the left or bottom sides.
		Tile tileRight = findAdjacentTileOf(tile, LEFT_MASK, +1, 0, +1);
		collectBorderTilesOf(tileRight, tileList, LEFT_MASK); // == 0101

		Tile tileTopRight = findAdjacentTopRightTileOf(tile);
		// a larger neighbour may be the top or right one too: each is listed once
		if (tileTopRight != null && !tileList.contains(tileTopRight)) {
			tileList.add(tileTopRight);
		}
		Tile tileBottomRight = findAdjacentBottomRightTileOf(tile);
		if (tileBottomRight != null && !tileList.contains(tileBottomRight)) {
			tileList.add(tileBottomRight);
		}

		return tileList;
	}

	/**
	 * Climbs from tile, remembering each quad passed, until it reaches a level whose quad is in
	 * sourceTilesMask or reaches the root. At such a level the neighbour is the sibling at
	 * quad+mirrorQuadOffs; at the root it is the grid cell shifted by yOffs and xOffs. It then
	 * descends, turning each remembered quad q into q-mirrorQuadOffs. Example: for the top
	 * neighbour of quads [TOP_LEFT, BOTTOM_RIGHT], BOTTOM_RIGHT is in BOTTOM_MASK, so the result
	 * is sibling 1+2=TOP_RIGHT with nothing to descend. The result is never deeper than tile, may
	 * be coarser where the tree stops, and is null if a sibling or cell is missing.
	 */
	private final Tile findAdjacentTileOf(Tile tile,
			final int sourceTilesMask,
			final int mirrorQuadOffs, final int yOffs, final int xOffs) {

		// Levels never exceed 15, so 32 slots are enough.
		final int[] stack = new int[32];
		int stackSize = 0;

		while (true) {
			if (0 == tile.getLevel()) {
				final RootTile rootTile = (RootTile)tile;
				int y = rootTile.y + yOffs;
				int x = rootTile.x + xOffs;
				// Both axes wrap: stepping up from row 179 leads to row 0, and columns wrap
				// between 359 and 0.
				if (y >= 180) {
					y -= 180;
				} else if(y < 0) {
					y += 180;
				}
				if (x >= 360) {
					x -= 360;
				} else if (x < 0) {
					x += 360;
				}
				tile = grid[y][x];
				break;
			}
			if (((1 << tile.getQuad()) & sourceTilesMask) != 0) {
				// the neighbour is a sibling: <srcQuad> + <offset>
				tile = tile.getParent().getTile((byte)(tile.getQuad() + mirrorQuadOffs));
				break;
			}

			stack[stackSize++] = tile.getQuad();
			tile = tile.getParent();
		}

		// descend again along the mirrored quads as far as the tree reaches
		while (stackSize > 0 && tile != null && tile.quadTiles != null) {
			--stackSize;
			tile = tile.getTile((byte)(stack[stackSize] - mirrorQuadOffs));
		}

		return tile;
	}

    /**
     * Collects the leaf tiles below <code>tile</code> that lie in the quads
     * specified by <code>borderTilesMask</code>.
     * 
     * @param tile                 the tile to start from
     * @param tileList             out parameter
     * @param borderTilesMask      specifies which quads to follow
     */
	private void collectBorderTilesOf(Tile tile, List<Tile> tileList, int borderTilesMask) {
		if (null == tile) {
			return;
		}
		if (null == tile.quadTiles) {
			tileList.add(tile);
		} else {
			for (byte quad = 0; quad < 4; ++quad) {
				if (((1 << quad) & borderTilesMask) != 0) {
					collectBorderTilesOf(tile.getTile(quad), tileList, borderTilesMask);
				}
			}
		}
	}

	public static interface TileVisitor {
		public void visit(Tile tile) throws Exception;
	}

	/**
	 * Visits leaves cell by cell, with row y outer and column x inner, and within a tree
	 * depth-first in quad order 0..3. Empty cells and null quad slots are skipped, and an
	 * exception from the visitor aborts the walk.
	 */
	public void visitLeaves(TileVisitor visitor) throws Exception {
		for (int y = 0; y < 180; ++y) {
			for (int x = 0; x < 360; ++x) {
				traverseLeaves(grid[y][x], visitor);
			}
		}
	}

	private void traverseLeaves(Tile tile, TileVisitor visitor) throws Exception {

	    if (null == tile) {
	        return;
	    }

	    if (tile.quadTiles != null) {
			for (int i = 0; i < 4; ++i) {
				traverseLeaves(tile.quadTiles[i], visitor);
			}
		} else {
			visitor.visit(tile);
		}
	}




	/**
	 * Follows quads from the root, the first entry being level 1, and returns the root when no
	 * quads are given. It returns null once the path goes below a leaf or into an empty slot. A y
	 * or x out of range throws ArrayIndexOutOfBoundsException from the array access.
	 */
	public Tile findTile(int y, int x, byte ... quads) {
		Tile tile = grid[y][x];
	    if (quads != null) {
			for (byte quad : quads) {
				if (null == tile || null == tile.quadTiles) {
					return null;
				}
				tile = tile.quadTiles[quad];
			}
	    }
	    return tile;
	}

	/**
	 * Reads the layout calcPath writes: after the 16 cell bits and 4 level bits, each following
	 * 2-bit group is the next deeper quad.
	 */
	public Tile findTile(long path) {
		int yx = (int)(path & 0xFFFF); path >>>= 16;
		int y  = yx / 360;
		int x  = yx -y*360;
		int level = (int)(path & 0x0F); path >>>= 4;

		Tile tile = grid[y][x];
		while (0 < level--) {
			if (null == tile || null == tile.quadTiles) {
				return null;
			}
			int quad = (int)(path & 0x03); path >>>= 2;
			tile = tile.quadTiles[quad];
		}
		return tile;
	}

	/**
	 * Returns the deepest existing tile on the path by retrying with ever shorter parent paths;
	 * for a level-3 path whose tree only reaches level 1, the level-1 tile is returned. The result
	 * is null only if the cell itself is empty.
	 */
	public Tile findAncestorOrSelfTile(long path) {
		Tile tile = null;
		int level = calcPathLevel(path);
		while (null == tile && level >= 0) {
			tile = findTile(path);
			if (level-- > 0) {
				path = calcParentPath(path);
			}
		}
		return tile;
	}

	/**
	 * Quads are ORed in while climbing, so the deepest quad ends in the highest bits, matching the
	 * order calcPath uses.
	 */
	public long calcTilePath(Tile tile) {
		long path = 0;
		int level = 0;
		while(tile.getLevel() > 0) {
			path |= tile.getQuad();
			path <<= 2;
			++level;
			tile = tile.getParent();
		}

		// The last loop shift left two zero bits; this second shift frees the four bits needed for
		// the level.
		path <<= 2;
		path |= (level & 0x0F);
		path <<= 16;

		RootTile rootTile = (RootTile)tile;
		path |= rootTile.y*360 + rootTile.x;
		return path;
	}

	/**
	 * Encodes a tile path: bits 0..15 hold y*360+x, bits 16..19 the level,
	 * followed by 2 bits per quad starting with level 1.
	 */
	public static long calcPath(int y, int x, byte ... quads) {
		long path = 0;
		int level = 0;
		if (y < 0 || y >= 180) {
			throw new ArrayIndexOutOfBoundsException(y);
		}
		if (x < 0 || x >= 360) {
			throw new ArrayIndexOutOfBoundsException(x);
		}
		if (quads != null) {
			// Quads are packed from last to first, so the level-1 quad ends lowest, at bit 20.
			// Example: quads {TOP_RIGHT, BOTTOM_LEFT} in cell y=0, x=1 give 0<<22 | 3<<20 | 2<<16
			// | 1.
			for (int i = quads.length-1; i >= 0; --i) {
				byte quad = quads[i];
				if (quad < 0 || quad > 3) {
					throw new IllegalArgumentException("The index of a QuadTile must be 0..3");
				}
				path |= quad;
				path <<= 2;
				++level;
			}
		}

		path <<= 2;
		path |= (level & 0x0F);
		path <<= 16;
		path |= y*360 + x;
		return path;
	}

	public static long calcParentPath(long path) {
		final int level = (int)((path >>> 16) & 0x0F);
		if (0 == level) {
			throw new IllegalArgumentException("Can't decrease root level 0");
		}
		// The quad of level L sits at bits 18+2L and 19+2L, which for level 2 are bits 22 and 23.
		// Both that quad and the old level field are cleared before the lower level is written.
		long mask = 0x03L << (18 + level*2);
		mask |= 0x0F0000L;
		mask = ~mask;
		path &= mask;
		path |= ((long)(level-1)) <<16;
		return path;
	}

	public static byte calcPathLevel(long path) {
		return (byte)((path >>> 16) & 0x0F);
	}

	/**
	 * Calculates the geographic center of <code>tile</code>
	 */
	public static LatLon calcCenter(Tile tile) {
		double lat = 0.0;
		double lon = 0.0;

		// Adds each ancestor quad's offset from its parent's bottom-left corner, at that quad's
		// size, to the root cell's corner. Example: root y=90, x=180 with one TOP_RIGHT quad gives
		// corner (0.5, 0.5) and center (0.75, 0.75).
		int level = tile.getLevel();
		double size = 1d / (1 << level);
		// Taken from the tile's own level, before the loop walks upward and changes size.
		final double sizeHalf = size / 2d;

        // walk up to the root
		while (level > 0) {
			size = 1d / (1 << level);
			switch (tile.getQuad()) {
			case BOTTOM_RIGHT:
				lon += size;
				break;
			case TOP_LEFT:
				lat += size;
				break;
			case TOP_RIGHT:
				lat += size;
				lon += size;
				break;
			}
			tile = tile.getParent();
			--level;
		}

		// shift grid indices to lat/lon
		final RootTile rootTile = (RootTile)tile;
		lat += rootTile.y - 90.0;
		lon += rootTile.x - 180.0;

		// move to the center of the tile
		lat += sizeHalf;
		lon += sizeHalf;

		return new LatLon(lat, lon);
	}



	/**
	 * Recurses to each leaf of this tree and ORs kind into it when the deepest overlay tile on the
	 * same path has kind TILE_KIND_FULL. Subtrees whose overlay cell is empty are left unchanged.
	 */
	private final void overlayKind(Tile tile, QuadTiles ovl, final byte kind) {
		if (null == tile) {
			return;
		}
		final long path = calcTilePath(tile);
		final Tile ovlTile = ovl.findAncestorOrSelfTile(path);
		if (null == ovlTile) {
			return;
		}

		if (tile.isLeaf()) {
			if (TILE_KIND_FULL == ovlTile.kind) {
				tile.kind |= kind;
			}
		} else {
			for (int i = 0; i < 4; ++i) {
				overlayKind(tile.quadTiles[i], ovl, kind);
			}
		}
	}

	/**
	 * Walks the overlay tree and, wherever an overlay tile has children but the matching tile here
	 * is a leaf, splits that tile into four quads that inherit its kind. The walk stops wherever
	 * this container has no tile at the same path, for example in a cell without a root.
	 */
	private final void ensureOverlayTilesExist(Tile ovlTile) {
		if (null == ovlTile) {
			return;
		}

		final long path = calcTilePath(ovlTile);
		final Tile tile = findTile(path); // tile equiv. to ovlTile ?

		if (null == tile) {
			return;
		}

		// refine tile as deep as the overlay
		if (!ovlTile.isLeaf()) {

			if (tile.isLeaf()) {
				// grow tree
				for (byte quad = 0; quad < 4; ++quad) {
					tile.createTile(tile.kind, quad);
				}
			}

			// continue recursion
			for (byte quad = 0; quad < 4; ++quad) {
				ensureOverlayTilesExist(ovlTile.quadTiles[quad]);
			}
		}
	}

	/**
	 * Bits 0 and 1 are excluded so the flag cannot mix with the kind values 0..2; bit 7 yields the
	 * byte -128, which still sets only the top bit.
	 */
	public final void overlayKind(QuadTiles ovl, int bit) {
		if (bit < 2 || bit > 7) {
			throw new IllegalArgumentException();
		}
		final byte kind = (byte)(1 << bit);
		for (int y = 0; y < 180; ++y) {
			for (int x = 0; x < 360; ++x) {
				// Refining first means each leaf under a finer overlay area has an overlay tile at
				// its own path, so flagging is decided per overlay tile rather than for a coarser
				// leaf.
				ensureOverlayTilesExist(ovl.grid[y][x]);
				overlayKind(grid[y][x], ovl, kind);
			}
		}
	}
}
