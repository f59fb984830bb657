/*
 * run loads the nodes of every tile into one map by id and collects way memberships from the raw
 * relations not flagged invalid. It then streams the raw ways and resolves their node refs against
 * that map. Each way the filter accepts goes to its tile's ways file, or to the shared file if its
 * nodes span tiles. Tile streams are opened on a tile's first way; close writes the tile summary,
 * including the shared counts, back to file. forEachJoinedWay is the reading side that
 * GraphBuilder uses.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.joiner.DefaultJoinFilter;
import de.cm.osm2po.converter.joiner.JoinFilter;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Joins the raw ways of the work dir with their tiled nodes and their relations, and writes the
 * ways the JoinFilter (joinFilter.class) accepts per tile, or to jw_shared.2po if their nodes
 * lie in several tiles.
 */
public class Joiner implements Processor {

    /**
     * Holds the ways whose nodes lie in more than one tile.
     */
    public static final String SHARED_WAYS_FILENAME = "jw_shared.2po";

    /**
     * Reads the joined ways of the work dir: those of the tiles of its summary, then the shared
     * ones.
     */
    public static void forEachJoinedWay(Config config, Consumer<Way> action) {
        TileManager tileManager = new TileManager(config);
        // The tile list comes from the summary that Joiner.close writes with writeToFile.
        tileManager.readFromFile();
        List<File> files = new ArrayList<>();
        for (Tile tile : tileManager.getTiles()) {
            files.add(new File(config.getWorkDir(), TileManager.TILED_WAYS_FILENAME(tile.getId())));
        }
        files.add(new File(config.getWorkDir(), SHARED_WAYS_FILENAME));
        for (File file : files) {
            // A tile that got no ways has no ways file, because its file is created only on the
            // first write.
            if (file.exists()) {
                InStream is = new InStreamDisk(file);
                is.readByte(); // type
                while (!is.isEof()) {
                    action.accept(new Way().readFromStream(is));
                }
                is.close();
            }
        }
    }

    private Config config;
    private Log log;
    private File workDir;
    private TileManager tileManager;
    private JoinFilter joinFilter;

    @Override
    public void init(Config config) {
        this.config = config;
        log = config.getLog();
        workDir = config.getWorkDir();
        tileManager = new TileManager(config);
        tileManager.readFromFile();
        try {
            String filterClass = config.getProperty("joinFilter.class", DefaultJoinFilter.class.getName());
            joinFilter = (JoinFilter) config.loadClass(filterClass).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Can not create joinFilter.class", e);
        }
        // A null prefix lets the filter read its keys unprefixed.
        joinFilter.open(config, null);
    }

    private InStream open(String fileName) {
        InStream is = new InStreamDisk(new File(workDir, fileName));
        is.readByte(); // type
        return is;
    }

    @Override
    public void run() {
        Map<Long, Node> nodes = new HashMap<>();
        Map<Integer, Tile> tiles = new HashMap<>();
        for (Tile tile : tileManager.getTiles()) {
            tiles.put(tile.getId(), tile);
            // Deleting first keeps a tile that gets no way in this run from keeping a ways file
            // from an earlier run.
            new File(workDir, TileManager.TILED_WAYS_FILENAME(tile.getId())).delete();
            InStream is = open(TileManager.TILED_NODES_FILENAME(tile.getId()));
            while (!is.isEof()) {
                Node node = new Node();
                node.readFromStream(is);
                // All nodes of all tiles are held in memory at once; for a duplicate id, the later
                // node replaces the earlier one.
                nodes.put(node.getId(), node);
            }
            is.close();
        }
        log.info(Utils.DF(nodes.size()) + " nodes read - " + Utils.MB());

        Map<Long, List<Membership>> memberships = new HashMap<>();
        InStream is = open(Tiler.RAW_RELATIONS_FILENAME);
        OsmRelation relation = new OsmRelation();
        while (!is.isEof()) {
            relation.readFromStream(is);
            for (OsmRelation.Member member : relation.getMembers()) {
                // a relation the Tiler flagged invalid lends no membership
                if (OsmRelation.MEMBER_TYPE_WAY == member.getType() && !relation.isInvalid()) {
                    memberships.computeIfAbsent(member.getRef(), k -> new ArrayList<>())
                            .add(new Membership(relation, member.getRole()));
                }
            }
        }
        is.close();

        OutStreamDisk shared = new OutStreamDisk(new File(workDir, SHARED_WAYS_FILENAME));
        shared.writeByte(VarTypeDesk.typeIdOf(Way.class));
        long nRead = 0, nWritten = 0, nDropped = 0, nShared = 0, nSharedNodes = 0;
        is = open(Tiler.RAW_WAYS_FILENAME);
        OsmWay raw = new OsmWay();
        while (!is.isEof()) {
            raw.readFromStream(is);
            nRead++;
            List<Node> wayNodes = new ArrayList<>(raw.getRefsSize());
            int tileId = Integer.MIN_VALUE;
            for (int i = 0; i < raw.getRefsSize(); i++) {
                // Refs missing from the map are skipped, so a way can end up with fewer nodes than
                // refs.
                Node node = nodes.get(raw.getRef(i));
                if (node != null) {
                    wayNodes.add(new Node(node));
                    int nodeTile = tileManager.tileIdOf(node.getLat(), node.getLon());
                    // tileId stays MIN_VALUE until the first node, then holds that node's tile
                    // while all nodes match, and becomes -1 once one differs. Tiles 4, 4, 7 give
                    // 4, 4, -1.
                    tileId = Integer.MIN_VALUE == tileId || tileId == nodeTile ? nodeTile : -1;
                }
            }
            // A way with fewer than two resolved nodes is counted as dropped and skips both the
            // filter and tiledInto.
            if (wayNodes.size() < 2) {
                nDropped++;
                continue;
            }
            List<Membership> ms = memberships.get(raw.getId());
            Way way = new Way(raw, wayNodes.toArray(new Node[0]),
                    null == ms ? null : ms.toArray(new Membership[0]));
            boolean written = joinFilter.validate(way);
            if (written) {
                nWritten++;
                // With at least two nodes, tileId is never MIN_VALUE here, so a negative value
                // means -1, shared.
                if (tileId < 0) {
                    nShared++;
                    nSharedNodes += wayNodes.size();
                    way.writeToStream(shared);
                } else {
                    Tile tile = tiles.get(tileId);
                    // A tile's ways file is created, with its type byte, on its first written way.
                    if (null == tile.getOutStreamDisk()) {
                        tile.setOutStreamDisk(new OutStreamDisk(new File(workDir, TileManager.TILED_WAYS_FILENAME(tileId))));
                        tile.getOutStreamDisk().writeByte(VarTypeDesk.typeIdOf(Way.class));
                    }
                    way.writeToStream(tile.getOutStreamDisk());
                    tile.incTiledWaysCounter();
                    tile.incTiledWaysNodesCounter(wayNodes.size());
                }
            }
            // Reported for every way that reached validate, written or not.
            joinFilter.tiledInto(tileId, written);
        }
        is.close();
        shared.close();
        tileManager.closeNodeTiling();
        // The shared counts are saved with the summary when close calls writeToFile.
        tileManager.setNumberOfSharedWays(nShared);
        tileManager.setNumberOfSharedWaysNodes(nSharedNodes);
        log.info(Utils.DF(nWritten) + " of " + Utils.DF(nRead) + " ways joined, " + Utils.DF(nDropped)
                + " dropped for missing nodes, " + Utils.DF(nShared) + " shared by tiles - " + Utils.MB());
    }

    @Override
    public void close() {
        joinFilter.close();
        tileManager.writeToFile();
    }
}
