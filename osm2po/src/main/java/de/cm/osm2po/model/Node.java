package de.cm.osm2po.model;

import de.cm.osm2po.primitives.OutStream;

/**
 * A node of a joined way; each way holds its own copies, so filters may change them.
 */
public class Node extends OsmNode {

    public Node() {
    }

    public Node(OsmNode n) {
        setId(n.getId());
        setCoord(n.getCoord());
        setClazz(n.getClazz());
        setFlags(n.getFlags());
        setName(n.getName());
        setAny(n.getAny());
        setLevelCrossing(n.isLevelCrossing());
        setBarrier(n.isBarrier());
    }

    /**
     * Writes the record of an {@link OsmNode}.
     */
    public void writeToOsmNodeStream(OutStream os) {
        super.writeToStream(os);
    }
}
