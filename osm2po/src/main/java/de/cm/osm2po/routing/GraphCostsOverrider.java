package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Overrides the costs of edges with those of a file in PostgreSQL's binary COPY format whose
 * rows are (edge id, cost, reverse cost), ints or bigints and reals or doubles; a NULL keeps the
 * cost. The original costs can be restored.
 */
public class GraphCostsOverrider {

    private static final byte[] SIGNATURE = "PGCOPY\n\377\r\n\0".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);

    private final Graph graph;
    private final Log log;
    private float[] costs;
    private float[] reverseCosts;

    /**
     * @param restorable keep the original costs for resetToOriginalCosts
     */
    public GraphCostsOverrider(Graph graph, boolean restorable, Log log) {
        this.graph = graph;
        this.log = null == log ? Log.std() : log;
        if (restorable) {
            costs = graph.edgeCosts.clone();
            reverseCosts = graph.edgeReverseCosts.clone();
        }
    }

    public void overrideCostsFromPgBinary(File diffFile) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(diffFile)))) {
            byte[] signature = new byte[SIGNATURE.length];
            in.readFully(signature);
            if (!java.util.Arrays.equals(SIGNATURE, signature)) {
                throw new IllegalArgumentException("Not a PostgreSQL binary COPY file: " + diffFile);
            }
            in.readInt(); // flags
            in.skipBytes(in.readInt()); // header extension
            int n = 0;
            for (short nFields = in.readShort(); nFields != -1; nFields = in.readShort()) {
                if (nFields < 3) {
                    throw new IllegalArgumentException("Rows need edge id, cost and reverse cost");
                }
                double edgeId = readNumber(in, "id", false);
                float cost = (float) readNumber(in, "cost", true);
                float reverseCost = (float) readNumber(in, "reverse_cost", true);
                for (int i = 3; i < nFields; i++) {
                    in.skipBytes(Math.max(0, in.readInt()));
                }
                if (edgeId >= 0 && edgeId < graph.edgeCosts.length) { // false for NaN
                    if (!Float.isNaN(cost)) {
                        graph.edgeCosts[(int) edgeId] = cost;
                    }
                    if (!Float.isNaN(reverseCost)) {
                        graph.edgeReverseCosts[(int) edgeId] = reverseCost;
                    }
                    n++;
                }
            }
            log.info(Utils.DF(n) + " edge costs overridden from " + diffFile.getName());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The binary format carries no types: the length tells int from bigint, real from double.
     * @return the field as a number, NaN for NULL
     */
    private static double readNumber(DataInputStream in, String name, boolean floating) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            return Double.NaN;
        }
        if (4 == len) {
            return floating ? in.readFloat() : in.readInt();
        }
        if (8 == len) {
            return floating ? in.readDouble() : in.readLong();
        }
        throw new IllegalStateException("Column " + name + " has a field of " + len + " bytes, it must be "
                + (floating ? "real or double precision" : "integer or bigint"));
    }

    public void resetToOriginalCosts() {
        System.arraycopy(costs, 0, graph.edgeCosts, 0, costs.length);
        System.arraycopy(reverseCosts, 0, graph.edgeReverseCosts, 0, reverseCosts.length);
    }

    public void close() {
        costs = null;
        reverseCosts = null;
    }
}
