package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.primitives.OutStreamDisk;

/**
 * A cell of the tile grid with the stream of its file and what was written to it.
 */
public class Tile {

    private final int id;
    private OutStreamDisk outStreamDisk;
    long nNodes;
    long nLatLonOnlyNodes;
    long nWays;
    long nWaysNodes;

    public Tile(int tileId) {
        this.id = tileId;
    }

    public int getId() {
        return id;
    }

    public OutStreamDisk getOutStreamDisk() {
        return outStreamDisk;
    }

    public void setOutStreamDisk(OutStreamDisk os) {
        this.outStreamDisk = os;
    }

    public void incNodeCounter(boolean isLatLonOnly) {
        nNodes++;
        if (isLatLonOnly) {
            nLatLonOnlyNodes++;
        }
    }

    public void incTiledWaysCounter() {
        nWays++;
    }

    public void incTiledWaysNodesCounter(int nWayNodes) {
        nWaysNodes += nWayNodes;
    }
}
