/*
 * Turns routing output into text on a caller's stream: edge routes become GeoJSON LineString
 * features or CSV lines, and vertex lists become CSV, a Polygon, a MultiPoint or Point features.
 * Route edges are first built into RoutingResultSegment objects by Osm2poServiceHelpers.createRRS,
 * and an edge it returns null for is skipped. Every public method wraps the stream in a
 * non-autoflushing UTF-8 PrintStream and flushes it at the end, but never closes the caller's
 * stream.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.service.Osm2poServiceHelpers;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes paths and vertices as GeoJSON or CSV. Vertices the graph does not hold (virtual ones of
 * an overlay) are left out.
 */
public final class RoutingResultWriter {

    private RoutingResultWriter() {
    }

    private static PrintStream print(OutputStream os) {
        return new PrintStream(os, false, StandardCharsets.UTF_8);
    }

    /**
     * Escapes only backslash and double quote. A null name becomes the bare JSON literal null
     * rather than a quoted string.
     */
    public static String json(String s) {
        return null == s ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String position(double lat, double lon) {
        return "[" + lon + "," + lat + "]";
    }

    /**
     * The float overload keeps vertex coordinates from being widened to double, which would print
     * 52.1f as 52.099998474121094 instead of 52.1.
     */
    private static String position(float lat, float lon) {
        return "[" + lon + "," + lat + "]";
    }

    private static String line(long[] coords) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < coords.length; i++) {
            sb.append(i > 0 ? "," : "").append(position(LatLon.latOf(coords[i]), LatLon.lonOf(coords[i])));
        }
        return sb.append("]").toString();
    }

    /**
     * Kept vertices are comma-joined in input order. first and last track the first and last
     * vertex kept, so a closed ring repeats the first position only when the ends differ. For
     * example, ids 3, 7, -1, 9 give the positions of 3, 7, 9 and then 3 again. If no vertex is
     * kept, first equals last at -1, so the result is "[]".
     */
    private static String vertices(Graph graph, int[] vertexIds, boolean closed) {
        StringBuilder sb = new StringBuilder("[");
        int first = -1, last = -1;
        for (int v : vertexIds) {
            if (v >= 0 && v < graph.getVertexCount()) {
                sb.append(first < 0 ? "" : ",").append(position(graph.getLat(v), graph.getLon(v)));
                first = first < 0 ? v : first;
                last = v;
            }
        }
        if (closed && first != last) {
            sb.append(",").append(position(graph.getLat(first), graph.getLon(first)));
        }
        return sb.append("]").toString();
    }

    /**
     * Expands the raw edge path into OverlayEdge parts first, then writes those parts.
     */
    public static void writePathAsFeatureCollection(OutputStream os, Graph graph, int[] path) {
        writePathAsFeatureCollection(os, graph, OverlayGraph.translatePath(graph, path));
    }

    /**
     * A LineString feature per edge, with its attributes as properties.
     */
    public static void writePathAsFeatureCollection(OutputStream os, Graph graph, OverlayEdge[] route) {
        PrintStream ps = print(os);
        ps.print("{\"type\":\"FeatureCollection\",\"features\":[");
        // n counts the features actually written and places the commas. seq is the route index i,
        // so a skipped edge leaves a gap in seq.
        int n = 0;
        for (int i = 0; i < route.length; i++) {
            RoutingResultSegment rrs = Osm2poServiceHelpers.createRRS(graph, route[i]);
            if (rrs != null) {
                ps.print((n++ > 0 ? "," : "") + "\n{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":"
                        + line(rrs.getCoords().getCoords()) + "},\"properties\":{\"seq\":" + i + ",\"id\":" + rrs.getId()
                        + ",\"osm_id\":" + rrs.getOsmId() + ",\"name\":" + json(rrs.getName()) + ",\"clazz\":" + rrs.getClazz()
                        + ",\"flags\":" + rrs.getFlags() + ",\"kmh\":" + rrs.getKmh() + ",\"km\":" + rrs.getKm()
                        + ",\"h\":" + rrs.getH() + "}}");
            }
        }
        ps.println("]}");
        ps.flush();
    }

    /**
     * Lines "seq;id;osm_id;name;clazz;flags;kmh;km;h;wkt".
     */
    public static void writePathAsCsv(OutputStream os, Graph graph, OverlayEdge[] route) {
        PrintStream ps = print(os);
        ps.println("seq;id;osm_id;name;clazz;flags;kmh;km;h;wkt");
        for (int i = 0; i < route.length; i++) {
            RoutingResultSegment rrs = Osm2poServiceHelpers.createRRS(graph, route[i]);
            if (rrs != null) {
                // The name is written unquoted, so a name containing ";" shifts the later columns.
                // The wkt column comes from getWkt, i.e. rebuilt from the segment's coords.
                ps.println(i + ";" + rrs.getId() + ";" + rrs.getOsmId() + ";" + rrs.getName() + ";" + rrs.getClazz()
                        + ";" + rrs.getFlags() + ";" + rrs.getKmh() + ";" + rrs.getKm() + ";" + rrs.getH()
                        + ";" + rrs.getWkt());
            }
        }
        ps.flush();
    }

    /**
     * Lines "id;lat;lon".
     */
    public static void writeVerticesAsCsv(OutputStream os, Graph graph, int[] vertexIds) {
        PrintStream ps = print(os);
        ps.println("id;lat;lon");
        // Out-of-range ids are dropped without output, so the line count can be smaller than
        // vertexIds.length.
        for (int v : vertexIds) {
            if (v >= 0 && v < graph.getVertexCount()) {
                ps.println(v + ";" + graph.getLat(v) + ";" + graph.getLon(v));
            }
        }
        ps.flush();
    }

    /**
     * A GeoJSON Polygon of the vertices as its ring.
     */
    public static void writeVerticesAsPolygon(OutputStream os, Graph graph, int[] vertexIds) {
        PrintStream ps = print(os);
        ps.println("{\"type\":\"Polygon\",\"coordinates\":[" + vertices(graph, vertexIds, true) + "]}");
        ps.flush();
    }

    public static void writeVerticesAsMultiPoint(OutputStream os, Graph graph, int[] vertexIds) {
        PrintStream ps = print(os);
        ps.println("{\"type\":\"MultiPoint\",\"coordinates\":" + vertices(graph, vertexIds, false) + "}");
        ps.flush();
    }

    /**
     * A Point feature per vertex with its id and cost.
     */
    public static void writeVerticesAsFeatureCollection(OutputStream os, Graph graph, int[] vertexIds, float[] costs) {
        PrintStream ps = print(os);
        ps.print("{\"type\":\"FeatureCollection\",\"features\":[");
        int n = 0;
        for (int i = 0; i < vertexIds.length; i++) {
            int v = vertexIds[i];
            // costs is read in parallel with vertexIds by index i, so it needs at least as many
            // entries. A skipped vertex also skips its cost.
            if (v >= 0 && v < graph.getVertexCount()) {
                ps.print((n++ > 0 ? "," : "") + "\n{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":"
                        + position(graph.getLat(v), graph.getLon(v)) + "},\"properties\":{\"id\":" + v
                        + ",\"cost\":" + costs[i] + "}}");
            }
        }
        ps.println("]}");
        ps.flush();
    }
}
