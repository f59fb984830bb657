/*
 * Combines a raw way's attributes with node copies and relation memberships. It streams them as
 * the shared attribute part, then a node count with the nodes, then a membership count with the
 * memberships. Its own refs are not filled here; the geometry is held in nodes.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.RandomAccessArray;
import de.cm.osm2po.primitives.VarNum;

/**
 * A joined way: the attributes of the raw way with its nodes and the relations it belongs to.
 */
public class Way extends OsmWay {

    /**
     * Uses the bit just above OsmWay's masks, so it travels in the same byte written for bits.
     */
    private static final int ROUTEMEMBER = 128;

    private Node[] nodes = new Node[0];
    private Membership[] memberships;

    public Way() {
    }

    public Way(OsmWay raw, Node[] nodes, Membership[] memberships) {
        // The attributes are copied by writing them into a RandomAccessArray and reading them
        // back, so the copy holds exactly what the stream format carries.
        RandomAccessArray attributes = new RandomAccessArray();
        raw.writeAttributesToStream(attributes);
        readAttributesFromStream(attributes);
        this.nodes = nodes;
        this.memberships = memberships;
    }

    public Node[] getNodes() {
        return nodes;
    }

    /**
     * @return the memberships, null if none
     */
    public Membership[] getMemberships() {
        return memberships;
    }

    public boolean isRouteMember() {
        return (getBits() & ROUTEMEMBER) != 0;
    }

    public void setRouteMember(boolean b) {
        setBit(ROUTEMEMBER, b);
    }

    @Override
    public void writeToStream(OutStream os) {
        writeAttributesToStream(os);
        VarNum.writeUnsigned(nodes.length, os);
        for (Node node : nodes) {
            node.writeToStream(os);
        }
        // A null memberships array is written as count 0 and read back as null, never as an empty
        // array.
        VarNum.writeUnsigned(null == memberships ? 0 : memberships.length, os);
        if (memberships != null) {
            for (Membership m : memberships) {
                m.writeToStream(os);
            }
        }
    }

    @Override
    public Way readFromStream(InStream is) {
        readAttributesFromStream(is);
        nodes = new Node[(int) VarNum.readUnsigned(is)];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new Node();
            nodes[i].readFromStream(is);
        }
        int n = (int) VarNum.readUnsigned(is);
        memberships = 0 == n ? null : new Membership[n];
        for (int i = 0; i < n; i++) {
            memberships[i] = new Membership().readFromStream(is);
        }
        return this;
    }
}
