/*
 * Answers the debug command "fd" by returning, as GeoJSON bytes, every graph edge that has at
 * least one of its stored points inside the requested bounds. Any other command gets null. The
 * scan visits each point of each edge, so its cost grows with the whole graph and not with the
 * size of the box.
 */
package de.cm.osm2po.service.ajax;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Bounding;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.service.Osm2poServiceAjaxHandler;
import de.cm.osm2po.service.Osm2poServiceHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * cmd fd: the graph edges with a point inside bounds=lon1,lat1,lon2,lat2 as GeoJSON.
 */
public class DebugHandler implements Osm2poServiceAjaxHandler {

    @Override
    public boolean isLongTermResponse() {
        return true;
    }

    @Override
    public byte[] handle(String cmd, Config config, Graph graph, Properties request) throws Exception {
        if (!"fd".equals(cmd)) {
            return null;
        }
        Bounding bounding = Osm2poServiceHelpers.parseBounding(request);
        // Sized for the worst case, where every edge matches; only the first n entries are used.
        int[] edges = new int[graph.getEdgeCount()];
        int n = 0;
        for (int e = 0; e < edges.length; e++) {
            for (long c : graph.getEdgeCoords(e)) {
                if (bounding.contains(LatLon.latOf(c), LatLon.lonOf(c))) {
                    edges[n++] = e;
                    // Stops at the first inside point so an edge is listed once. An edge whose
                    // segment crosses the box with no stored point inside it is not listed.
                    break;
                }
            }
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The ids are all non-negative, so under Graph's path convention each edge counts as
        // passed from source to target.
        RoutingResultWriter.writePathAsFeatureCollection(baos, graph, Arrays.copyOf(edges, n));
        return baos.toByteArray();
    }
}
