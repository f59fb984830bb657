/*
 * Turns quad-tree tiles stored in database tables into a routing network and a raster extension.
 * open connects to the database and reads the settings. parse loads the first table and overlays
 * the others onto it. It then emits to the OsmParserHandler a node at the centre of each leaf tile
 * whose kind has bit value 2 set, and a way between each such tile and each such adjacent tile,
 * optionally mirroring both into an OSM XML file. Finally it writes a QuadPix extension file and a
 * preview image. As a post-processor, run reads such an extension file and adds it to the graph
 * file.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.QuadPix;
import de.cm.osm2po.model.QuadPixPainter;
import de.cm.osm2po.model.QuadTiles;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Parses tiles from a quad-tree, stored in a database.<br/>
 * Writes <tt>tile</tt> - tags and the extension file
 * {@link QuadPix}.
 */
public class QuadTilesParserDb implements OsmParser, PostProcessor {

  /**
   * Identifiers under which run stores the QuadPix in the graph file through
   * GraphBuilder.addExtension.
   */
  public static final byte EXTENSION_CLAZZ = (byte) 0x82;
  public static final byte EXTENSION_ID = 0x00;

  /**
   * Keys under which tile objects are attached to nodes and ways; TAG_INFO names the level and
   * kind tag in the optional XML.
   */
  public static final String TAG_TILE = "tile";
  public static final String TAG_SOURCE_TILE = "source_tile";
  public static final String TAG_TARGET_TILE = "target_tile";
  public static final String TAG_INFO = "tile_info";
  public static final String FILE_OSM_DEFAULT = "quadnet.osm";
  public static final String FILE_EXT_DEFAULT = "quadpix.ext";
  public static final String PAINTER_CLASS = "pix.painter.class";
  /**
   * Prefix for the settings read in open; run uses the post-processor prefix instead.
   */
  private static final String PROP = "parser.";
  private File osmFile;
  private File pixFile;
  private QuadPixPainter pixPainter;
  private Log log;
  private Connection dbCon;
  private File workDir;
  private boolean writeAdditionalOsm;
  private OsmParserHandler handler;
  private String[] tables;

  /**
   * Optional tag passed with every node and way; both values stay null unless the setting splits
   * into exactly two parts.
   */
  private String tagKey = null;
  private String tagValue = null;


  /**
   * A name without a directory resolves into workDir, so workDir must be set first, as open and
   * run do; the default "quadpix.ext" becomes workDir/quadpix.ext, while "out/x.ext" is kept as
   * given.
   */
  private void initFiles(Config config, String prefix) {
    pixFile = new File(config.getProperty(prefix + "pix.file", FILE_EXT_DEFAULT));
    if (null == pixFile.getParentFile()) {
      pixFile = new File(workDir, pixFile.getName());
    }
    osmFile = new File(config.getProperty(prefix + "osm.file", FILE_OSM_DEFAULT));
    if (null == osmFile.getParentFile()) {
      osmFile = new File(workDir, osmFile.getName());
    }
  }

  @Override
  public void open(InputStream inputStream, OsmParserHandler osmParserHandler, Config config) {
    try {
      workDir = config.getWorkDir();
      log = config.getLog();
      handler = osmParserHandler;
      dbCon = Utils.openDbConnection(config);
      // With auto-commit off, drivers such as PostgreSQL's honour the fetch size set in
      // loadQuadTable and stream rows instead of loading whole tables at once.
      dbCon.setAutoCommit(false);

      initFiles(config, PROP);
      writeAdditionalOsm = Boolean.valueOf(config.getProperty(PROP + "osm"));

      // Expects "key/value", e.g. "a/b" gives key "a" and value "b". Any other count of parts
      // leaves tagKey and tagValue null.
      String[] tagKV = config.getProperty(PROP + "tag", "").split("/");
      if (tagKV.length == 2) {
        tagKey = tagKV[0].trim();
        tagValue = tagKV[1].trim();
      } else {
        log.warn("Use '/' to separate key and value of '" + String.join("/", tagKV) + "'");
      }

      // The list is comma separated with spaces trimmed, so "base, roads" gives two tables: the
      // first is the base and the rest are overlays.
      tables = config.getProperty(PROP + "tables", "quadtiles").split(",");
      for (int i = 0; i < tables.length; i++) {
        tables[i] = tables[i].trim();
      }

      String strPainterClass = config.getProperty(PROP + PAINTER_CLASS);
      if (strPainterClass != null) {
        // The painter is loaded by name, built with its no-argument constructor and initialised
        // with the config; it paints both the extension and the preview, and close closes it.
        pixPainter = (QuadPixPainter) config.loadClass(strPainterClass).newInstance();
        pixPainter.init(config);
      }

    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close() {
    try {
      // The connection is closed before the painter; any failure is rethrown wrapped in a
      // RuntimeException.
      dbCon.close();
      if (pixPainter != null) {
        pixPainter.close();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void parse() {
    try {

      QuadTiles quadTiles = loadQuadTable(tables[0]);

      for (int i = 1; i < tables.length; i++) {
        QuadTiles quadTilesOverlay = loadQuadTable(tables[i]);
        // The overlay bit is the table's position plus one: the second table sets bit 2 (kind 4),
        // the third bit 3 (kind 8).
        quadTiles.overlayKind(quadTilesOverlay, i + 1);
      }

      // The writer exists only when the osm setting is true, and every later use is guarded by the
      // same flag.
      final Writer xml = writeAdditionalOsm ? new PrintWriter(osmFile) : null;
      if (writeAdditionalOsm) {
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<osm version=\"0.6\" generator=\"OSM2PO\">");
      }

      quadTiles.visitLeaves(
          new QuadTiles.TileVisitor() {
            @Override
            public void visit(QuadTiles.Tile tile) throws Exception {
              // Kind is a bit mask in which bit value 2 marks tiles to keep, so kind 6 passes and
              // kind 4 is skipped.
              if (0 == (2 & tile.getKind())) {
                return; // extension pixel needs only suitable tiles
              }
              // The node id is the tile id, placed at the tile centre, and the tile object travels
              // with it under TAG_TILE.
              LatLon center = QuadTiles.calcCenter(tile);
              long id = tile.getId();
              double lat = center.getLat();
              double lon = center.getLon();

              // write to OsmParserHandler
              handler.onNode(id, lat, lon);
              handler.onNodeTag(tagKey, tagValue);
              handler.onNodeObj(TAG_TILE, tile);
              handler.onNodeComplete();

              // write to optional OsmFile
              if (writeAdditionalOsm) {
                // The info value joins level and kind, so level 7 with kind 2 gives "7,2".
                String info = tile.getLevel() + "," + tile.getKind();
                xml.write("\n  <node id=\"" + id + "\" lat=\"" + lat + "\" lon=\"" + lon + "\" version=\"1\">");
                if (tagKey != null) {
                  xml.write("\n    <tag k=\"" + tagKey +
                      "\" v=\"" + tagValue + "\"/>");
                }
                xml.write("\n    <tag k=\"" + TAG_INFO +
                    "\" v=\"" + info + "\"/>");
                xml.write("\n  </node>");
              }
            }
          });

      quadTiles.visitLeaves(
          new QuadTiles.TileVisitor() {
            // Way ids start at 1 and keep counting across all tiles, because the counter is
            // incremented before use.
            private long wayId = 0;

            @Override
            public void visit(QuadTiles.Tile tile) throws Exception {
              if (0 == (2 & tile.getKind())) {
                return; // extension pixel needs only suitable tiles
              }
              // Each kept neighbour yields a two-node way whose node references are the tile ids
              // sent as node ids in the first pass.
              for (QuadTiles.Tile adjTile : quadTiles.findAdjacentTilesOf(tile)) {
                if (0 == (2 & adjTile.getKind())) {
                  continue; // extension pixel needs only suitable tiles
                }
                wayId++;
                long sourceId = tile.getId();
                long targetId = adjTile.getId();

                // write to OsmParserHandler
                handler.onWay(wayId);
                handler.onWayNdRef(sourceId);
                handler.onWayNdRef(targetId);
                handler.onWayObj(TAG_SOURCE_TILE, tile);
                handler.onWayObj(TAG_TARGET_TILE, adjTile);
                if (tagKey != null) {
                  handler.onWayTag(tagKey, tagValue);
                }
                handler.onWayComplete();

                // write to optional OsmFile
                if (writeAdditionalOsm) {
                  // Both ends are joined, for example "7,2-8,6".
                  String info = tile.getLevel() + "," + tile.getKind() + "-" +
                      adjTile.getLevel() + "," + adjTile.getKind();
                  xml.write("\n  <way id=\"" + wayId + "\" version=\"1\">");
                  xml.write("\n    <nd ref=\"" + sourceId + "\"/>");
                  xml.write("\n    <nd ref=\"" + targetId + "\"/>");
                  if (tagKey != null) {
                    xml.write("\n    <tag k=\"" + tagKey +
                        "\" v=\"" + tagValue + "\"/>");
                  }
                  xml.write("\n    <tag k=\"" + TAG_INFO +
                      "\" v=\"" + info + "\"/>");
                  xml.write("\n  </way>");
                }
              }
            }
          });

      // Both phases are closed only after both passes, so all nodes and ways have been sent first.
      handler.closeNodeProcessing();
      handler.closeWayProcessing();

      if (writeAdditionalOsm) {
        xml.write("\n</osm>");
        xml.close();
      }

      // create quadpix extension out of quadTile info and write it

      byte maxLevel = quadTiles.getMaxLevel();
      log.info("Creating " + QuadPix.class.getSimpleName() + " till level " + maxLevel);
      // The QuadPix is built down to the deepest tile level, optionally painted, and then written
      // to pixFile.
      QuadPix quadPix = new QuadPix().create(quadTiles, maxLevel);
      if (pixPainter != null) {
        pixPainter.paint(quadPix);
      }
      log.info("Writing extension file\n" + pixFile);

      OutStream os = new OutStreamDisk(pixFile);
      quadPix.writeToStream(os);
      os.close();

      // create additional quadpix image jpg

      byte imgLevel = maxLevel;
      // The preview is capped at level 5, so maxLevel 12 gives 5 while maxLevel 3 stays 3.
      if (imgLevel > 5) {
        imgLevel = 5;
      }
      File imgFile = new File(pixFile.getAbsoluteFile() + ".jpg");
      log.info("Creating additional image '" + imgFile.getName() + "' till level " + imgLevel);
      quadPix = new QuadPix().create(quadTiles, imgLevel);
      if (pixPainter != null) {
        pixPainter.paint(quadPix);
      }
      // The image goes next to the extension file with ".jpg" appended, for example
      // quadpix.ext.jpg.
      quadPix.writeToImageFile(new File(pixFile + ".jpg"), "jpg");

    } catch (Throwable e) {
      // Any failure, errors included, is rethrown wrapped.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void run(Config config, int p) throws Exception {
    workDir = config.getWorkDir();
    log = config.getLog();

    String prefix = Config.POSTP(p) + ".";
    initFiles(config, prefix);

    File graphFile = config.findGraphFile();

    InStream is = new InStreamDisk(pixFile);
    String className = QuadPix.class.getSimpleName();
    long size = pixFile.length();
    // The size is shown in megabytes, so 3,145,728 bytes appear as 3.
    log.info("Writing "
        + className + " #" + EXTENSION_ID +
        "(" + EXTENSION_CLAZZ + ")" +
        " from " + pixFile.getName() +
        " to " + graphFile.getName() +
        " [" + Utils.DF(size / (1024 * 1024.0)) + "M]");

    try {
      QuadPix quadPix = new QuadPix().readFromStream(is);

      GraphBuilder.addExtension(graphFile, EXTENSION_ID, EXTENSION_CLAZZ, quadPix);
    } finally {
      is.close();
    }
  }

  private QuadTiles loadQuadTable(String tableName) throws Exception {
    QuadTiles qt = new QuadTiles();

    log.info("Reading QuadTiles from database table '" + tableName + "'");

    // The row count is read first, only to report progress as "n of total".
    String sql = "SELECT count(*) FROM " + tableName + ";";
    PreparedStatement ps = dbCon.prepareStatement(sql);
    ResultSet rs = ps.executeQuery();
    rs.next();
    long nRows = rs.getLong(1);
    rs.close();
    ps.close();

    // Ordering by qlevel creates each parent tile before its children, which are attached through
    // findTile on their parent path.
    sql = "SELECT qid, qlevel, qkind, quad FROM " + tableName +
        " ORDER by qlevel;";
    log.debug(sql);
    ps = dbCon.prepareStatement(sql);
    // Rows are fetched in batches of 1024.
    ps.setFetchSize(1024);
    rs = ps.executeQuery();

    long n = 0;
    while (rs.next()) {
      // Progress is logged every 100,000 rows.
      if ((++n) % 100000 == 0) {
        log.progress(Utils.DF(n) + " of " + Utils.DF(nRows) + " rows read - " + Utils.MB());
      }
      long path = rs.getLong("qid");
      int level = rs.getInt("qlevel");
      byte kind = (byte) rs.getInt("qkind");
      byte quad = (byte) rs.getInt("quad");

      // Level 0 rows create root tiles from their path; deeper rows create a child in quadrant
      // quad of the parent found through calcParentPath.
      if (0 == level) {
        qt.createTile(kind, path);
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
