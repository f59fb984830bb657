/*
 * Assigns each node to a grid cell by its latitude and longitude and keeps one Tile for each cell
 * that has nodes. Each node is streamed into its tile's own file in the work dir; that file is
 * opened on the tile's first node and starts with a type byte. closeNodeTiling has to run after
 * the last node so that every tile file gets closed. writeToFile saves the counts from the setters
 * and the tiles to PREFIX_tiles.properties, and readFromFile rebuilds the tile map from that file.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Puts nodes into the tiles of a grid of tileSize degrees (config, default 1) and keeps the
 * summary of a work dir, PREFIX_tiles.properties: the counts and, per tile, its nodes and ways.
 */
public class TileManager {

    private File workDir;
    private String prefix;
    private final double tileSize;
    /**
     * Rounded up, so a tile size that does not divide 360 still covers the last partial column:
     * tileSize 1 gives 360 columns, 0.7 gives 515.
     */
    private final int nCols;
    /**
     * A TreeMap keeps the tiles sorted by id, so loops and the summary visit them in ascending
     * order.
     */
    private Map<Integer, Tile> tiles = new TreeMap<>();
    private long nWays;
    private long nRelations;
    private long nSharedWays;
    private long nSharedWaysNodes;

    public TileManager(Config config) {
        workDir = config.getWorkDir();
        prefix = config.getPrefix();
        tileSize = Double.parseDouble(config.getProperty("tileSize", "1"));
        nCols = (int) Math.ceil(360.0 / tileSize);
    }

    public static String TILED_NODES_FILENAME(int tileId) {
        return "tn_" + tileId + ".2po";
    }

    public static String TILED_WAYS_FILENAME(int tileId) {
        return "jw_" + tileId + ".2po";
    }

    /**
     * With tileSize 1, lat 52.5 and lon 13.4 give y 142 and x 193, so the id is 142 * 360 + 193 =
     * 51313.
     */
    public int tileIdOf(double lat, double lon) {
        int y = (int) Math.floor((lat + 90.0) / tileSize);
        int x = (int) Math.floor((lon + 180.0) / tileSize);
        // Lon 180 would give x = nCols, one column too far; clamping it to nCols - 1 keeps the
        // east edge in the last column.
        return y * nCols + Math.min(x, nCols - 1);
    }

    public void tileNode(OsmNode node) {
        int tileId = tileIdOf(node.getLat(), node.getLon());
        Tile tile = tiles.get(tileId);
        if (null == tile) {
            tile = new Tile(tileId);
            // A file is opened only on a tile's first node, so cells without nodes get neither a
            // tile nor a file.
            tile.setOutStreamDisk(new OutStreamDisk(new File(workDir, TILED_NODES_FILENAME(tileId))));
            // The single type byte must come before any node record in the file.
            tile.getOutStreamDisk().writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
            tiles.put(tileId, tile);
        }
        node.writeToStream(tile.getOutStreamDisk());
        tile.incNodeCounter(node.isLatLonOnly());
    }

    public void closeNodeTiling() {
        for (Tile tile : tiles.values()) {
            // Tiles from setTiles or readFromFile, and tiles from an earlier call, have no stream
            // and are skipped.
            if (tile.getOutStreamDisk() != null) {
                tile.getOutStreamDisk().close();
                // Clearing the stream lets a repeated call skip this tile.
                tile.setOutStreamDisk(null);
            }
        }
    }

    public Collection<Tile> getTiles() {
        return tiles.values();
    }

    /**
     * The map is rebuilt keyed by each tile's id; a later tile with the same id replaces an
     * earlier one.
     */
    public void setTiles(Collection<Tile> tiles) {
        this.tiles = new TreeMap<>();
        for (Tile tile : tiles) {
            this.tiles.put(tile.getId(), tile);
        }
    }

    public void setWorkDir(File workDir) {
        this.workDir = workDir;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setNumberOfWays(long n) {
        nWays = n;
    }

    public void setNumberOfRelations(long n) {
        nRelations = n;
    }

    public void setNumberOfSharedWays(long n) {
        nSharedWays = n;
    }

    public void setNumberOfSharedWaysNodes(long n) {
        nSharedWaysNodes = n;
    }

    private File summaryFile() {
        return new File(workDir, prefix + "_tiles.properties");
    }

    public void writeToFile() {
        Properties p = new Properties();
        p.setProperty("ways", "" + nWays);
        p.setProperty("relations", "" + nRelations);
        p.setProperty("sharedWays", "" + nSharedWays);
        p.setProperty("sharedWaysNodes", "" + nSharedWaysNodes);
        StringBuilder ids = new StringBuilder();
        for (Tile t : tiles.values()) {
            // The separator goes before every id but the first, giving e.g. "3,7,12".
            ids.append(ids.length() > 0 ? "," : "").append(t.getId());
            // The four counts follow the order named in the header comment, e.g.
            // tile.51313=120,4,0,0.
            p.setProperty("tile." + t.getId(), t.nNodes + "," + t.nLatLonOnlyNodes + "," + t.nWays + "," + t.nWaysNodes);
        }
        p.setProperty("tiles", ids.toString());
        try (OutputStream os = new FileOutputStream(summaryFile())) {
            p.store(os, "nodes,latLonOnlyNodes,ways,waysNodes per tile");
        } catch (Exception e) {
            // I/O failures are rethrown unchecked, so callers need not declare IOException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the summary of the work dir: the counts of tiling and each tile's nodes. Way counts
     * are left out, as they belong to the run that writes them.
     */
    public void readFromFile() {
        Properties p = new Properties();
        try (InputStream is = new FileInputStream(summaryFile())) {
            p.load(is);
        } catch (Exception e) {
            throw new RuntimeException("Can not read tile summary " + summaryFile() + ", run cmd=t first", e);
        }
        nWays = Long.parseLong(p.getProperty("ways", "0"));
        nRelations = Long.parseLong(p.getProperty("relations", "0"));
        tiles = new TreeMap<>();
        // An empty "tiles" value splits into one empty string, which the isEmpty check skips, so a
        // summary without tiles gives an empty map.
        for (String id : p.getProperty("tiles", "").split(",")) {
            if (!id.isEmpty()) {
                Tile tile = new Tile(Integer.parseInt(id));
                // Each listed id must have its tile entry, and that entry must hold at least two
                // counts; only the first two, nodes and latLonOnlyNodes, are read.
                String[] counts = p.getProperty("tile." + id).split(",");
                tile.nNodes = Long.parseLong(counts[0]);
                tile.nLatLonOnlyNodes = Long.parseLong(counts[1]);
                tiles.put(tile.getId(), tile);
            }
        }
    }
}
