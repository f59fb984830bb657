/*
 * init reads all joined ways through Joiner.forEachJoinedWay and keeps those that are not invalid
 * or that are route members. run counts node uses to find the vertices and cuts each way into
 * edges at them, buffering vertices and edges in memory. It then writes the header, the vertex
 * block and the edge block to PREFIX_2po.gph. The GraphHeader hands out vertex ids and counts the
 * edges. addExtension later appends bytes to an existing graph file and rewrites its header at the
 * start.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccessArray;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.GraphHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the graph file PREFIX_2po.gph from the joined ways of the work dir that are valid or
 * route members: vertices are the nodes shared by ways, way ends and barriers; each stretch of a
 * way between two vertices is an edge.
 */
public class GraphBuilder implements Processor {

    private Config config;
    private Log log;
    /**
     * Filled by init and emptied by close, so run needs init first.
     */
    private final List<Way> ways = new ArrayList<>();

    public static File graphFileOf(Config config) {
        return new File(config.getWorkDir(), config.getPrefix() + "_2po.gph");
    }

    @Override
    public void init(Config config) {
        this.config = config;
        log = config.getLog();
        Joiner.forEachJoinedWay(config, way -> {
            if (!way.isInvalid() || way.isRouteMember()) {
                ways.add(way);
            }
        });
    }

    @Override
    public void run() {
        Map<Long, Integer> uses = new HashMap<>();
        for (Way way : ways) {
            Node[] nodes = way.getNodes();
            for (int i = 0; i < nodes.length; i++) {
                // Ends and barriers score 2, so they become vertices even when used once; an inner
                // node scores 1 per use. A node inside two ways, or twice inside one way, reaches
                // 1+1=2 and becomes a vertex.
                boolean isVertex = 0 == i || nodes.length - 1 == i || nodes[i].isBarrier();
                uses.merge(nodes[i].getId(), isVertex ? 2 : 1, Integer::sum);
            }
        }
        GraphHeader header = new GraphHeader(System.currentTimeMillis());
        Map<Long, Integer> vertexIds = new HashMap<>();
        RandomAccessArray vertices = new RandomAccessArray();
        RandomAccessArray edges = new RandomAccessArray();
        for (Way way : ways) {
            Node[] nodes = way.getNodes();
            int start = 0;
            for (int i = 1; i < nodes.length; i++) {
                // A node with a score under 2 stays inside the current stretch.
                if (uses.get(nodes[i].getId()) < 2) {
                    continue;
                }
                int source = vertexId(nodes[start], vertexIds, vertices, header);
                // For a loop from start 0 back to the same node at i 6, i becomes 3. That gives
                // the edge 0-3, then i continues at 4 from start 3 and gives the edge 3-6.
                if (nodes[i].getId() == nodes[start].getId() && i - start > 1) {
                    i = (start + i) / 2; // a closed stretch is split at an inner node, which becomes a vertex
                }
                int target = vertexId(nodes[i], vertexIds, vertices, header);
                // A stretch whose ends are the same vertex, e.g. two consecutive copies of one
                // node, gives no edge.
                if (source != target) {
                    writeEdge(way, nodes, start, i, source, target, edges);
                    header.addEdge();
                }
                // The next stretch begins at this vertex, so consecutive edges of a way share
                // their endpoint.
                start = i;
            }
        }
        File graphFile = graphFileOf(config);
        OutStream os = new OutStreamDisk(graphFile);
        // The file holds the header, then all vertex records, then all edge records, in that
        // order.
        header.writeToStream(os);
        copy(vertices, os, vertices.getWriteIndex());
        copy(edges, os, edges.getWriteIndex());
        os.close();
        log.info(graphFile.getName() + " written: " + Utils.DF(header.getVertexCount()) + " vertices, "
                + Utils.DF(header.getEdgeCount()) + " edges of " + Utils.DF(ways.size()) + " ways");
    }

    private static int vertexId(Node node, Map<Long, Integer> vertexIds, OutStream vertices, GraphHeader header) {
        // Ids are assigned on first sight. Each new vertex adds 9 bytes: lat and lon as float
        // bits, plus a barrier byte.
        Integer id = vertexIds.get(node.getId());
        if (null == id) {
            id = header.addVertex(node.getLat(), node.getLon());
            vertexIds.put(node.getId(), id);
            vertices.writeInt(Float.floatToIntBits((float) node.getLat()));
            vertices.writeInt(Float.floatToIntBits((float) node.getLon()));
            vertices.writeByte((byte) (node.isBarrier() ? 1 : 0));
        }
        return id;
    }

    private static void writeEdge(Way way, Node[] nodes, int from, int to, int source, int target, OutStream os) {
        double km = 0;
        for (int i = from; i < to; i++) {
            km += GeoUtils.calcDistance(nodes[i].getLat(), nodes[i].getLon(), nodes[i + 1].getLat(), nodes[i + 1].getLon());
        }
        // The speed is at least 1, so a kmh of 0 never divides by zero. The cost is km/kmh, e.g. 2
        // km at 50 km/h gives 0.04.
        int kmh = Math.max(1, way.getKmh());
        float cost = (float) (km / kmh);
        os.writeInt(source);
        os.writeInt(target);
        os.writeInt(Float.floatToIntBits(cost));
        // A one-way edge stores -1 as its reverse cost.
        os.writeInt(Float.floatToIntBits(way.isOneWay() ? -1f : cost));
        os.writeInt(Float.floatToIntBits((float) km));
        os.writeInt(kmh);
        os.writeByte(way.getClazz());
        os.writeInt(way.getFlags());
        os.writeLong(way.getId());
        way.getName().writeToStream(os);
        // Counts both ends of the stretch, e.g. from 2 to 5 gives 4 coordinates.
        VarNum.writeUnsigned(to - from + 1, os);
        for (int i = from; i <= to; i++) {
            os.writeLong(nodes[i].getCoord());
        }
    }

    @Override
    public void close() {
        ways.clear();
    }

    /**
     * Appends an extension to the graph file and records it in its header.
     */
    public static void addExtension(File graphFile, byte extensionId, byte extensionClazz, Var<?> extension) {
        RandomAccessArray bytes = new RandomAccessArray();
        extension.writeToStream(bytes);
        addExtension(graphFile, VarTypeDesk.typeIdOf(extension), extensionId, extensionClazz, bytes.getWriteIndex(), bytes);
    }

    /**
     * Appends size bytes of in as an extension of the Var type varType to the graph file.
     */
    public static void addExtension(File graphFile, byte varType, byte extensionId, byte extensionClazz, long size, InStream in) {
        GraphHeader header = new GraphHeader(graphFile);
        // The extension starts at the current end of the file, and that offset is what the header
        // records.
        long offset = graphFile.length();
        header.addExtension(varType, extensionId, extensionClazz, offset);
        RandomAccessDisk ra = new RandomAccessDisk(graphFile, false);
        ra.setWriteIndex(offset);
        copy(in, ra, size);
        // After the bytes are appended, the updated header is written over the old one at offset
        // 0.
        ra.setWriteIndex(0);
        header.writeToStream(ra);
        ra.close();
    }

    private static void copy(InStream in, OutStream out, long size) {
        // The buffer is at most 64 KiB and shrinks for the remainder. A size of 70000 reads 65536
        // bytes, then 4464, never past size.
        byte[] buf = new byte[(int) Math.min(size, 1 << 16)];
        while (size > 0) {
            if (size < buf.length) {
                buf = new byte[(int) size];
            }
            int n = in.readBytes(buf);
            // A source that ends early throws instead of looping forever.
            if (n <= 0) {
                throw new RuntimeException("Unexpected end of stream");
            }
            out.writeBytes(buf, n);
            size -= n;
        }
    }
}
