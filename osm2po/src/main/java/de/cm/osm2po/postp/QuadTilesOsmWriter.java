/*
 * Reads quad-tile trees from one or more database tables and writes each tree as an OSM XML file,
 * in which leaf tiles of kind 1 or 2 become closed square ways tagged natural=land or
 * natural=water. run opens a fresh connection per table, rebuilds the tree with loadQuadTable and
 * passes it to createOsm. createOsm makes two passes over the leaves that share a node id map and
 * a tile id set. The first pass writes deduplicated corner nodes and records the tiles that pass
 * the optional boundings filter, and the second pass writes ways over those nodes, so the passes
 * must run in this order.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Boundings;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.QuadTiles;
import de.cm.osm2po.primitives.IntSet;
import de.cm.osm2po.primitives.LongLongHashMap;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class QuadTilesOsmWriter implements PostProcessor {

	/**
	 * Set by the constructor, then replaced by the config's log at the start of run.
	 */
	private Log log;

	public QuadTilesOsmWriter() {
		this(null);
	}

	public QuadTilesOsmWriter(final Log log) {
		this.log = null == log ? Log.std() : log;
	}

	@Override
	public void run(Config config, int index) throws Exception {

		log = config.getLog();

		// Table names are comma-separated and trimmed one by one below; without the property only
		// "quadtiles" is read.
		String[] tables = config.getProperty(Config.POSTP(index) + ".tables", "quadtiles").split(",");

		// boundings separated with semicolon
		String strBoundings = config.getProperty(Config.POSTP(index) + ".boundings");
		// Stays null when no boundings are given, which turns the filter off; otherwise a tile is
		// kept if any bounding contains its center.
		Boundings[] boundings = null;
		if (strBoundings != null) {
			String[] sbs = strBoundings.split(";");
			log.info("Parsing " + sbs.length + " boundings");
			boundings = new Boundings[sbs.length];
			for (int i = 0; i < sbs.length; i++) {
				Boundings bounding = new Boundings(sbs[i], false);
				boundings[i] = bounding;
				log.debug(bounding.toString());
			}
		}

		for (int i = 0; i < tables.length; i++) {

			// Each table gets its own connection, closed once the tree is loaded and before its
			// file is written.
			Connection dbCon = Utils.openDbConnection(config);
			dbCon.setAutoCommit(false);

			String table = tables[i].trim();
			QuadTiles quadTiles = loadQuadTable(dbCon, table);
			dbCon.close();
			// With prefix "x" and table "quadtiles" this gives x_quadtiles.osm in the work
			// directory.
			File osmFile = new File(config.getWorkDir(), config.getPrefix() + "_" + table + ".osm");
			log.info("Creating " + osmFile.getAbsolutePath());
			createOsm(osmFile, quadTiles, boundings);
		}
	}

	public final void createOsm(File osmFile, final QuadTiles quadTiles, final Boundings[] boundings) {

		try {
			Writer xml = new PrintWriter(osmFile);
			// Maps a corner coordinate to its node id, so a corner shared by adjacent tiles is
			// written as a single node.
			final LongLongHashMap nodeIdMap = new LongLongHashMap(4 * 1024 * 1024);
			final IntSet tileIdSet = new IntSet(1024 * 1024);

			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\"OSM2PO\">");

			// 1st Pass, create nodes
			quadTiles.visitLeaves(new QuadTiles.TileVisitor() {
				@Override
				public void visit(QuadTiles.Tile tile) throws Exception {
					byte kind = tile.getKind();
					// Kinds 1 and 2 are the only ones written, as land and water; any other leaf
					// gets neither nodes nor a way.
					if (2 != kind && 1 != kind) {
						return; // neither water nor land
					}
					LatLon center = QuadTiles.calcCenter(tile);
					double lat = center.getLat();
					double lon = center.getLon();

					boolean inBoundings = true;

					if (boundings != null) {
						inBoundings = false;
						for (Boundings bounding : boundings) {
							if (bounding.contains(lat, lon)) {
								inBoundings = true;
								break;
							}
						}
					}

					if (inBoundings) {
						tileIdSet.add(tile.getId());

						// Corners lie at the center plus or minus half the tile size; a tile of
						// size 0.5 gives offsets of ±0.25 in both lat and lon.
						double sizeHalf = tile.getSize() / 2.0;

						for (int i = 0; i < 4; i++) {
							double dx = 0, dy = 0;
							switch (i) {
							case 0:
								dy = -sizeHalf;
								dx = -sizeHalf;
								break;
							case 1:
								dy = -sizeHalf;
								dx = sizeHalf;
								break;
							case 2:
								dy = sizeHalf;
								dx = sizeHalf;
								break;
							case 3:
								dy = sizeHalf;
								dx = -sizeHalf;
								break;
							}
							long coord = LatLon.toCoord(lat + dy, lon + dx);
							long id = nodeIdMap.get(coord);
							// A missing coordinate comes back as Long.MIN_VALUE, and the new id is
							// the map size plus one.
							if (Long.MIN_VALUE == id) {
								id = nodeIdMap.getSize() + 1;
								nodeIdMap.put(coord, id);
								xml.write("\n  <node id=\"" + id + "\" lat=\"" + (lat + dy)
										+ "\" lon=\"" + (lon + dx) + "\" version=\"1\"/>");
							}
						}
					}
				}
			});

			// 2nd Pass, create ways
			quadTiles.visitLeaves(new QuadTiles.TileVisitor() {
				@Override
				public void visit(QuadTiles.Tile tile) throws Exception {
					int tileId = tile.getId();
					// Only tiles recorded in the first pass have their corner nodes written.
					if (!tileIdSet.contains(tileId)) {
						return; // skipped in 1st pass
					}
					LatLon center = QuadTiles.calcCenter(tile);
					double lat = center.getLat();
					double lon = center.getLon();
					double sizeHalf = tile.getSize() / 2.0;
					byte kind = tile.getKind();

					xml.write("\n  <way id=\"" + tile.getId() + "\" version=\"1\">");

					xml.write("\n    <tag k=\"area\" v=\"yes\"/>");
					String natural = 2 == kind ? "water" : "land";
					xml.write("\n    <tag k=\"natural\" v=\"" + natural + "\"/>");

					// Five refs close the ring, because step 4 repeats corner 0; the corner
					// offsets match the first pass, so each lookup finds its node.
					for (int i = 0; i < 5; i++) {
						double dx = 0, dy = 0;
						switch (i) {
						case 0:
						case 4:
							dy = -sizeHalf;
							dx = -sizeHalf;
							break;
						case 1:
							dy = -sizeHalf;
							dx = sizeHalf;
							break;
						case 2:
							dy = sizeHalf;
							dx = sizeHalf;
							break;
						case 3:
							dy = sizeHalf;
							dx = -sizeHalf;
							break;
						}
						long coord = LatLon.toCoord(lat + dy, lon + dx);
						long ndRef = nodeIdMap.get(coord);
						if (Long.MIN_VALUE == ndRef) {
							throw new RuntimeException("Sth. went terribly wrong");
						}
						xml.write("\n    <nd ref=\"" + ndRef + "\"/>");
					}
					xml.write("\n  </way>");
				}
			});

			xml.write("\n</osm>");
			xml.close();
			nodeIdMap.clear();
			tileIdSet.clear();

		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	public final QuadTiles loadQuadTable(Connection dbCon, final String tableName) throws Exception {

		QuadTiles qt = new QuadTiles();

		log.info("Reading QuadTiles from database table '" + tableName + "'");

		// The row count is only used in the progress messages.
		String sql = "SELECT count(*) FROM " + tableName + ";";
		PreparedStatement ps = dbCon.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		rs.next();
		long nRows = rs.getLong(1);
		rs.close();
		ps.close();

		// Ordering by level means each parent tile is created before any child looks it up with
		// findTile.
		sql = "SELECT qid, qlevel, qkind, quad FROM " + tableName + " ORDER by qlevel;";
		log.debug(sql);
		ps = dbCon.prepareStatement(sql);
		ps.setFetchSize(1024);
		rs = ps.executeQuery();
		long n = 0;

		while (rs.next()) {
			if (((++n) % 100_000) == 0) {
				log.progress(Utils.DF(n) + " of " + Utils.DF(nRows) + " rows read - " + Utils.MB());
			}

			long path = rs.getLong("qid");
			int level = rs.getInt("qlevel");
			byte kind = (byte) rs.getInt("qkind");
			byte quad = (byte) rs.getInt("quad");

			// Level 0 rows create a root from their path; deeper rows attach to their parent at
			// the given quad.
			if (0 == level) {
				qt.createTile(kind, path); // root
			} else {
				long parentPath = QuadTiles.calcParentPath(path);
				QuadTiles.Tile parentTile = qt.findTile(parentPath);
				parentTile.createTile(kind, quad);
			}
		}
		log.info(Utils.DF(n) + " of " + Utils.DF(nRows) + " rows read");

		rs.close();
		ps.close();
		return qt;
	}
}
