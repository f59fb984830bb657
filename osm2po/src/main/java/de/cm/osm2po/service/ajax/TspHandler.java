/*
 * Answers the "ft" command by computing a tour through the comma-separated points in the tsp
 * property and writing the joined route as CSV or GeoJSON. Each point is inserted into a
 * per-request OverlayGraph, and a cost matrix between all points is built over the overlay when
 * any point lies off an existing vertex, otherwise over the plain graph. A solver class, named by
 * the request or the config, reorders an initial tour taken from the matrix. The matrix then gives
 * the path for each consecutive pair of tour positions; these are summed for logging and
 * concatenated into one route, while other commands return null.
 */
package de.cm.osm2po.service.ajax;

import de.cm.osm2po.Config;
import de.cm.osm2po.errors.Osm2poErrorEnum;
import de.cm.osm2po.errors.Osm2poException;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.service.Osm2poServiceAjaxHandler;
import de.cm.osm2po.service.Osm2poServiceHelpers;
import de.cm.osm2po.tsp.TspDefaultMatrix;
import de.cm.osm2po.tsp.TspDefaultSolver;
import de.cm.osm2po.tsp.TspSolver;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

public class TspHandler implements Osm2poServiceAjaxHandler {

    @Override
    public boolean isLongTermResponse() {
        return true;
    }

    @Override
    public byte[] handle(String cmd, Config config, Graph graph, Properties request) throws Exception {

        byte[] response = null;
        boolean isGeoJson = "geojson".equals(request.getProperty("format"));

        Log log = config.getLog();
        
        if ("ft".equals(cmd)) {
            // Only an initial capacity of 4 MiB for GeoJSON or 256 KiB for CSV; the stream grows
            // if needed.
            int baosSize = isGeoJson ? (1024 * 1024 * 4) : (1024 * 256);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(baosSize);

            Osm2poServiceHelpers.parseDoubleProperty(request, "heuristicFactor", 0);
            float maxCost = (float) Osm2poServiceHelpers.parseDoubleProperty(request, "maxCost", 0);
            if (maxCost == 0) {
                maxCost = Float.MAX_VALUE;
            }
            
            OverlayGraph overlayGraph = new OverlayGraph(graph);
             
            String[] strNodes = request.getProperty("tsp", "").split(",");
            int nVertices = strNodes.length;
            int[] vertexIds = new int[strNodes.length];
            boolean ovlMode = false;

            for (int i = 0; i < strNodes.length; i++) {
                OverlayNode overlayNode = overlayGraph.insertNode(Osm2poServiceHelpers.parseNode(graph, strNodes[i].trim(), true, false));
                // Once any point is found off a vertex, ovlMode stays true for the rest of the
                // loop.
                ovlMode |= ! overlayNode.isOnVertex();
                vertexIds[i] = overlayNode.getId();
            }

            if (ovlMode) {
                log.debug("OverlayNodes present");
            }


            // A last point equal to the first marks a round trip; the duplicate is dropped so the
            // matrix holds each point once, e.g. ids [5, 8, 9, 5] become [5, 8, 9].
            boolean isRing = (vertexIds[0] == vertexIds[nVertices - 1]);
            if (isRing) {
                vertexIds = Arrays.copyOf(vertexIds, nVertices - 1);
            }

            // Computed from the point count before the ring trim and used only in log lines.
            final int tspN = nVertices - 2;

            log.info("TSP [" + tspN + "] Creating Matrix " + Utils.DF(new Date()));

            TspDefaultMatrix tspMatrix = new TspDefaultMatrix();
            
            if (ovlMode) {
                tspMatrix.build(overlayGraph, vertexIds, maxCost, log, request);
            } else {
                tspMatrix.build(graph, vertexIds, maxCost, log, request);
            }

            // Fetch TSP Solver
            String tspSolverClassName = request.getProperty("tsp.solver.class");
            // A solver named in the request wins over the config setting, which in turn defaults
            // to TspDefaultSolver.
            if (null == tspSolverClassName) {
                tspSolverClassName = config.getProperty("tsp.solver.class", TspDefaultSolver.class.getName());
            }
            // asSubclass throws ClassCastException when the loaded class does not implement
            // TspSolver.
            TspSolver tspSolver = config.loadClass(tspSolverClassName).asSubclass(TspSolver.class).newInstance();

            log.note("TSP [" + tspN + "] Solving Tour using " + tspSolver.getClass().getSimpleName());

            // Init TSP Solver
            tspSolver.init(tspMatrix, request, log);

            // Create Initial TSP Tour
            int[] tour = tspMatrix.createFullMatrixTour(isRing);

            // Call Tour Solver
            boolean improved = tspSolver.solveTour(tour);

            // A solver reporting no improvement is treated as no tour found and ends the request
            // with an error.
            if (! improved) {
                throw new Osm2poException(Osm2poErrorEnum.ERR_TSP_NOT_FOUND);
            }

            int[][] paths = tspMatrix.getTourPaths(tour);

            double sumLength = 0;
            double sumTime   = 0;

            // paths[i] leads from tour position i to i + 1, and tour entries index vertexIds, so
            // tour must be one entry longer than paths.
            for (int i = 0; i < paths.length; i++) {
                int sourceId = vertexIds[tour[i]];
                int targetId = vertexIds[tour[i + 1]];
                double length = overlayGraph.calcPathLength(paths[i]);
                double time   = overlayGraph.calcPathTime(paths[i]);
                sumLength += length;
                sumTime += time;
                log.debug("P[" + i + "] from " + sourceId + " to " + targetId + " : " + Utils.DF(length) + "km " + Utils.DF(time) + "h");
            }

            // The legs are joined into one id sequence and translated against the overlay graph,
            // because they may contain overlay node ids.
            int[]           path  = ArrayUtils.intArrayConcat(paths);
            OverlayEdge[]     route = overlayGraph.translatePath(path);

            if (isGeoJson) {
                RoutingResultWriter.writePathAsFeatureCollection(baos, graph, route);
            } else {
                RoutingResultWriter.writePathAsCsv(baos, graph, route);
            }

            log.note("TSP [" + tspN + "] Order : " + Arrays.toString(tour));
            log.note("TSP [" + tspN + "] Total : " + Utils.DF(sumLength) + "km " + Utils.DF(sumTime) + "h");

            response = baos.toByteArray();
        }

        return response;
    }
}
