/*
 * Answers the "fr", "fx" and "fh" commands by routing between a source and a target on an overlay
 * of the graph and writing the result into a byte buffer, as CSV or, when format is "geojson", as
 * GeoJSON. The router class is picked by the numeric routerId from the config and instantiated per
 * call, then searches the overlay graph between the two inserted nodes. For "fr" the found path is
 * translated to overlay edges and written as a route. For "fx" the router's visited vertices are
 * written instead, and "fh" reduces them to a concave hull first; any other command yields a null
 * response.
 */
package de.cm.osm2po.service.ajax;

import de.cm.osm2po.Config;
import de.cm.osm2po.errors.Osm2poErrorEnum;
import de.cm.osm2po.errors.Osm2poException;
import de.cm.osm2po.hull.ConcaveHull;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.MultiTargetRouter;
import de.cm.osm2po.routing.OverlayAware;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.routing.SingleTargetRouter;
import de.cm.osm2po.service.Osm2poServiceAjaxHandler;
import de.cm.osm2po.service.Osm2poServiceHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Properties;

public class RouteHandler  implements Osm2poServiceAjaxHandler {

    @Override
    public boolean isLongTermResponse() {
        return true;
    }

    @Override
    public byte[] handle(String cmd, Config config, Graph graph, Properties request) throws Exception {

        byte[] response = null;
        // Any format other than exactly "geojson", including a missing one, selects CSV output.
        boolean isGeoJson = "geojson".equals(request.getProperty("format"));

        Log log = config.getLog();
        
        if ("fr".equals(cmd) || "fx".equals(cmd) || "fh".equals(cmd)) {
            // Only an initial capacity of 2 MiB for GeoJSON or 128 KiB for CSV; the stream grows
            // beyond it when a result is larger.
            int baosSize = isGeoJson ? (1024 * 1024 * 2) : (1024 * 128);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(baosSize);
            
            float maxCost = (float) Osm2poServiceHelpers.parseDoubleProperty(request, "maxCost", 0);
            // A missing or zero maxCost means no cost limit, so Float.MAX_VALUE is handed to the
            // router instead.
            if (maxCost == 0) {
                maxCost = Float.MAX_VALUE;
            }

            // Properties used in Router
            Osm2poServiceHelpers.parseDoubleProperty(request, "heuristicFactor", 0);
            Osm2poServiceHelpers.parseDoubleProperty(request, "localityFactor", 0);

            boolean showVisited = "fx".equals(cmd);
            boolean showHull    = "fh".equals(cmd);

            String  strSource   = request.getProperty("source", "0");
            String  strTarget   = request.getProperty("target", "0");

            int routerId = (int) Osm2poServiceHelpers.parseDoubleProperty(request, "routerId", 0);
            // routerId defaults to 0 and the int cast truncates fractions, so a request value of
            // "1.7" selects router 1.
            Class<? extends SingleTargetRouter> routerClass = config.getRouterClasses().get(routerId);

            if (null == routerClass) {
                throw new Osm2poException(Osm2poErrorEnum.ERR_ROUTER_NOT_FOUND, routerId);
            }

            // A new router per request, so getVisited later reads only the search made in this
            // call.
            SingleTargetRouter router = routerClass.newInstance();

            boolean isOverlayRouter = (router instanceof OverlayAware);
            
            OverlayNode ndSource = Osm2poServiceHelpers.parseNode(graph, strSource, isOverlayRouter, true);
            OverlayNode ndTarget = Osm2poServiceHelpers.parseNode(graph, strTarget, isOverlayRouter, false);

            // The overlay wraps the shared graph per request; the ids returned by insertNode are
            // the ones the router, translatePath and the path metrics work with.
            OverlayGraph ol = new OverlayGraph(graph);
            int sourceId = ol.insertNode(ndSource).getId();
            int targetId = ol.insertNode(ndTarget).getId();

            // Both endpoints ending up as the same overlay id, for example two clicks on the same
            // vertex, is rejected before any routing.
            if (sourceId == targetId ) {
                throw new Osm2poException(Osm2poErrorEnum.ERR_SOURCE_TARGET_EQUAL);
            }
            
            router.setLog(log);                    
            
            long t1 = System.currentTimeMillis();

            log.info(  "Routing from " + sourceId + " to " + targetId
                + " using " + router.getClass().getSimpleName()
                + " " + Utils.DF(new Date(t1)));

            // A null result means no route was found; it is only checked on the plain route
            // branch, the visited and hull branches ignore the path.
            int[] path = router.findPath(ol, sourceId, targetId, maxCost, request);

            long t2 = System.currentTimeMillis();
            log.note("Route calculated in: " + ((t2 - t1) / 1000d) + "s");
            
            if (showHull || showVisited) {
                // Return the visited vertex ids instead of a path.

                int[] visited = router.getVisited();

                log.note("Number of visited Vertices: " + Utils.DF(visited.length));

                if (showHull) {
                    // A hull needs at least three points, so fewer visited vertices fail with the
                    // TSP too-few-stations error code.
                    if (visited.length < 3) {
                        throw new Osm2poException(Osm2poErrorEnum.ERR_TSP_TOO_FEW_STATIONS);
                    }
                    // hullAlpha defaults to 0 when absent; the hull's vertex ids replace the
                    // visited ids for output.
                    float alpha = (float) Osm2poServiceHelpers.parseDoubleProperty(request, "hullAlpha", 0);
                    visited = (new ConcaveHull(graph, log)).build(visited, alpha);
                    log.note("Number of Hull Points: " + Utils.DF(visited.length));
                }

                // CSV is written whenever GeoJSON was not requested; with GeoJSON a hull becomes a
                // polygon, a single-target router's visits a multipoint, and a MultiTargetRouter's
                // visits a feature collection carrying each vertex's cost.
                if (! isGeoJson) {
                    RoutingResultWriter.writeVerticesAsCsv(baos, graph, visited);
                } else if (showHull) {
                    RoutingResultWriter.writeVerticesAsPolygon(baos, graph, visited);
                } else if (! (router instanceof MultiTargetRouter)) {
                    RoutingResultWriter.writeVerticesAsMultiPoint(baos, graph, visited);
                } else {
                    MultiTargetRouter mtr = (MultiTargetRouter) router;

                    // costs[i] belongs to visited[i], so both arrays keep the same length and
                    // order.
                    float[] costs = new float[visited.length];
                    for (int i = 0; i < visited.length; i++) {
                        costs[i] = mtr.getCost(visited[i]);
                    }
                    RoutingResultWriter.writeVerticesAsFeatureCollection(baos, graph, visited, costs);
                }

                long t3 = System.currentTimeMillis();
                log.debug("Geometry created in: " + ((t3 - t2) / 1000d) + "s");
                
            } else {

                if (null == path) { // ERR_ROUTE_NOT_FOUND
                    log.warn("Route not found");
                    throw new Osm2poException(Osm2poErrorEnum.ERR_ROUTE_NOT_FOUND);
                } else {

                    // Maps the overlay path ids back to edges the result writers can render.
                    OverlayEdge[] route = ol.translatePath(path);

                    if (isGeoJson) {
                        RoutingResultWriter.writePathAsFeatureCollection(baos, graph, route);
                    } else {
                        RoutingResultWriter.writePathAsCsv(baos, graph, route);
                    }

                    // The segment count is the number of path entries, logged with the length in
                    // km and time in hours taken from the overlay graph.
                    int  nSegs  = path.length;
                    double length = ol.calcPathLength(path);
                    double time   = ol.calcPathTime(path);

                    long t3 = System.currentTimeMillis();
                    log.debug("Geometry created in: " + ((t3 - t2) / 1000d) + "s");

                    log.note(  "Segments:" + Utils.DF(nSegs) 
                        + " Dist:" + Utils.DF(length) + "km"
                        + " Time:" + Utils.DF(time) + "h");
                }
            }

            // Reached only on success, since every failure above leaves by exception.
            response = baos.toByteArray();
        }

        return response;
    }
}
