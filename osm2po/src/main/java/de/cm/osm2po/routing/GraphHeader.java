/*
 * Holds the fixed-layout head of a graph file. A builder creates it with a graph id and counts
 * vertices and edges through addVertex and addEdge, which also widen the lat/lon bounds. It
 * records extension slots with addExtension and then calls writeToStream. A reader constructs it
 * from the file, which checks the magic number and loads every field. Both reading and writing
 * always pass all MAX_EXTENSIONS slots, so the header length never depends on how many slots are
 * used.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;

import java.io.File;

/**
 * The head of a graph file: id, counts, bounds and a table of up to MAX_EXTENSIONS extensions
 * appended to the file. It has a fixed size, so the table can be rewritten in place.
 */
public class GraphHeader {

    public static final int MAGIC = 0x32504f47; // "2POG"
    public static final int MAX_EXTENSIONS = 16;

    long graphId;
    int nVertices;
    int nEdges;
    float minLat, minLon, maxLat, maxLon;
    int nExtensions;
    final byte[] extVarTypes = new byte[MAX_EXTENSIONS];
    final byte[] extIds = new byte[MAX_EXTENSIONS];
    final byte[] extClazzes = new byte[MAX_EXTENSIONS];
    final long[] extOffsets = new long[MAX_EXTENSIONS];

    /**
     * Leaves every field at its default, for callers in the package that fill it with
     * readFromStream.
     */
    GraphHeader() {
    }

    /**
     * A new header, to be filled while a graph is built.
     */
    public GraphHeader(long graphId) {
        this.graphId = graphId;
        // The bounds start inverted so the first addVertex sets min and max at once;
        // -Float.MAX_VALUE is used because Float.MIN_VALUE is the smallest positive float, not the
        // most negative one.
        minLat = minLon = Float.MAX_VALUE;
        maxLat = maxLon = -Float.MAX_VALUE;
    }

    public GraphHeader(File graphFile) {
        // Reads only the header from the start of the file and closes the stream again.
        InStream is = new InStreamDisk(graphFile);
        readFromStream(is);
        is.close();
    }

    public boolean isExtensionExist(byte extensionId, byte extensionClazz) {
        // Only the used slots are searched, and a slot matches only when id and clazz both agree.
        for (int i = 0; i < nExtensions; i++) {
            if (extIds[i] == extensionId && extClazzes[i] == extensionClazz) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the id of the new vertex
     */
    public int addVertex(double lat, double lon) {
        // Bounds are kept as floats, so coordinates are narrowed before they are compared.
        minLat = Math.min(minLat, (float) lat);
        minLon = Math.min(minLon, (float) lon);
        maxLat = Math.max(maxLat, (float) lat);
        maxLon = Math.max(maxLon, (float) lon);
        // Ids are handed out in call order from 0, so the count always equals the next id.
        return nVertices++;
    }

    public void addEdge() {
        nEdges++;
    }

    public int getVertexCount() {
        return nVertices;
    }

    public int getEdgeCount() {
        return nEdges;
    }

    public void addExtension(byte varType, byte id, byte clazz, long offset) {
        // A full table throws before any slot is touched, which leaves the header unchanged.
        if (nExtensions == MAX_EXTENSIONS) {
            throw new IllegalStateException("No room for more than " + MAX_EXTENSIONS + " extensions");
        }
        extVarTypes[nExtensions] = varType;
        extIds[nExtensions] = id;
        extClazzes[nExtensions] = clazz;
        extOffsets[nExtensions++] = offset;
    }

    void readFromStream(InStream is) {
        if (is.readInt() != MAGIC) {
            throw new IllegalArgumentException("Not a graph file");
        }
        graphId = is.readLong();
        nVertices = is.readInt();
        nEdges = is.readInt();
        minLat = Float.intBitsToFloat(is.readInt());
        minLon = Float.intBitsToFloat(is.readInt());
        maxLat = Float.intBitsToFloat(is.readInt());
        maxLon = Float.intBitsToFloat(is.readInt());
        nExtensions = is.readInt();
        // Unused slots are read as well, so the stream ends exactly after the fixed-size header.
        for (int i = 0; i < MAX_EXTENSIONS; i++) {
            extVarTypes[i] = is.readByte();
            extIds[i] = is.readByte();
            extClazzes[i] = is.readByte();
            extOffsets[i] = is.readLong();
        }
    }

    public void writeToStream(OutStream os) {
        os.writeInt(MAGIC);
        os.writeLong(graphId);
        os.writeInt(nVertices);
        os.writeInt(nEdges);
        os.writeInt(Float.floatToIntBits(minLat));
        os.writeInt(Float.floatToIntBits(minLon));
        os.writeInt(Float.floatToIntBits(maxLat));
        os.writeInt(Float.floatToIntBits(maxLon));
        os.writeInt(nExtensions);
        // Slots beyond nExtensions are written too (zeros in a new header), which keeps the size
        // fixed and lets the table be rewritten in place.
        for (int i = 0; i < MAX_EXTENSIONS; i++) {
            os.writeByte(extVarTypes[i]);
            os.writeByte(extIds[i]);
            os.writeByte(extClazzes[i]);
            os.writeLong(extOffsets[i]);
        }
    }
}
