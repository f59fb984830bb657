/*
 * Runs the clazz filter, then gives new ids to selected nodes of the accepted ways: each id is
 * shifted by a configured offset and, if a level is configured, has that level set through
 * OsmNode.setIdLevel. The candidates are either all nodes or only the node ids read from the
 * bridge and tunnel reference files in a directory. The open method builds the candidate set,
 * validate changes node ids in place, and close logs how many changes were made. The validate
 * method returns true for every way, so this filter changes node ids but never removes a way.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.Tiler;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongSet;
import de.cm.osm2po.primitives.VarLong;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Arrays;

public class DisconnectorJoinFilter extends ClazzJoinFilter {

    private String PROP_DIR = "joinFilter.disco.dir";
    private String PROP_ALL = "joinFilter.disco.all";
    private String PROP_LEVEL = "joinFilter.disco.level";
    private String PROP_OFFSET = "joinFilter.disco.offset";

    private Log log;
    /**
     * Only filled when disconnectAll is false. Otherwise it stays null and is never read, because
     * validate checks disconnectAll first.
     */
    private LongSet longSet;
    /**
     * Counts every id change, so a node that appears in several accepted ways is counted once per
     * way.
     */
    private long nDisconnected;
    private boolean disconnectAll;
    private int nodeLevel;
    private long nodeOffset;

    @Override
    public void open(Config config, String prefix) {

        super.open(config, prefix);

        log = config.getLog();

        if (prefix != null) {
            PROP_DIR = prefix + "." + PROP_DIR;
            PROP_ALL = prefix + "." + PROP_ALL;
            PROP_LEVEL = prefix + "." + PROP_LEVEL;
            PROP_OFFSET = prefix + "." + PROP_OFFSET;
        }

        disconnectAll = Boolean.valueOf(config.getProperty(PROP_ALL, "false"));
        nodeLevel = Integer.valueOf(config.getProperty(PROP_LEVEL, "0"));
        nodeOffset = Long.valueOf(config.getProperty(PROP_OFFSET, "0"));

        // With both values at zero, the change in validate leaves every id as it was. The open
        // method only logs the error and carries on.
        if (0 == nodeLevel && 0 == nodeOffset) {
            log.error("Neither "+PROP_LEVEL+" nor "+PROP_OFFSET+" set for " + getClass().getSimpleName());
        }

        if (! disconnectAll) {
            // The directory defaults to the working directory's absolute path.
            String dir = config.getProperty(PROP_DIR, config.getWorkDir().getAbsolutePath());
            File bridgeFile = new File(dir, Tiler.BRIDGE_REFS_FILENAME);
            File tunnelFile = new File(dir, Tiler.TUNNEL_REFS_FILENAME);
            // A missing file is skipped. If neither file exists, the set stays empty and no ids
            // are changed.
            long[] ids = new long[0];
            if (bridgeFile.exists()) {
                ids = ArrayUtils.longArrayConcat(ids, readIds(bridgeFile));
            }
            if (tunnelFile.exists()) {
                ids = ArrayUtils.longArrayConcat(ids, readIds(tunnelFile));
            }
            log.info("Building Set of " + Utils.DF(ids.length) + " node candidates for disconnecting");
            // Sized at twice the number of ids.
            longSet = new LongSet(ids.length * 2);
            for (int i=0; i<ids.length; i++) {
                longSet.add(ids[i]);
            }
        }
    }


    @Override
    public void close() {
        super.close();
        log.info(Utils.DF(nDisconnected) + " nodes decoupled.");
    }

    @Override
    public boolean validate(Way way) {
        if (super.validate(way)) {
            for (Node node : way.getNodes()) {
                long id = node.getId();
                if (disconnectAll || longSet.contains(id)) {
                    // For example, with offset 1000000, id 1000 becomes 1001000. If nodeLevel is
                    // positive, that level is then set on the new id.
                    id += nodeOffset;
                    if (nodeLevel > 0) {
                        id = OsmNode.setIdLevel(id, nodeLevel);
                    }
                    node.setId(id);
                    nDisconnected++;
                }
            }
        }
        // Returns true even for ways the clazz test rejected; those ways only skip the id change.
        return true;
    }

    /**
     * Reads a file whose first byte must be VarLong's type id, followed by VarLong values until
     * the end of the file. The buffer starts at 1024 entries and doubles when full, then is
     * trimmed to the count read; for example, 1500 ids grow the buffer to 2048 and the method
     * returns 1500.
     */
    private static long[] readIds(File file) {
        InStream inStream = new InStreamDisk(file);
        if (VarTypeDesk.typeIdOf(VarLong.class) != inStream.readByte()) {
            throw new RuntimeException("Wrong File " + file.getAbsolutePath());
        }
        long[] ids = new long[1024];
        int n = 0;
        VarLong vl = new VarLong();
        while (! inStream.isEof()) {
            if (n == ids.length) {
                ids = Arrays.copyOf(ids, n * 2);
            }
            vl.readFromStream(inStream);
            ids[n++] = vl.getLong();

        }
        inStream.close();
        return Arrays.copyOf(ids, n);
    }
}
