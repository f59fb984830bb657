/*
 * Exposes single-route search as an RPC-style SOAP operation, backed by a shared Osm2poService
 * that supplies the config and the graph. findRoute parses comma-separated parameters, picks a
 * router class by id, inserts source and target into a new OverlayGraph, runs the search and
 * converts the resulting path into result segments. Anything thrown inside the search is caught
 * and reported through the result's error level and message instead of propagating to the SOAP
 * caller.
 */
package de.cm.osm2po.service.soap;

import de.cm.osm2po.Config;
import de.cm.osm2po.errors.Osm2poErrorEnum;
import de.cm.osm2po.errors.Osm2poException;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayAware;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResult;
import de.cm.osm2po.routing.RoutingResultSegment;
import de.cm.osm2po.routing.SingleTargetRouter;
import de.cm.osm2po.service.Osm2poService;
import de.cm.osm2po.service.Osm2poServiceHelpers;

import java.util.Properties;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(name = "Osm2poSoap", targetNamespace = "soap.osm2po.de", serviceName = "Osm2poSoapService")
@SOAPBinding(style=SOAPBinding.Style.RPC)
public class Osm2poSoapService {

    private Osm2poService service;

    public Osm2poSoapService(Osm2poService service) {
        this.service = service;
    }

    @WebMethod(exclude = false)
    public @WebResult(name = "RoutingResult") RoutingResult findRoute(
            @WebParam(name = "source") String strSource,
            @WebParam(name = "target") String strTarget,
            @WebParam(name = "params") String csvArgs) {

        RoutingResult routingResult = new RoutingResult();

        Config config = service.getConfig();
        Graph graph = service.getGraph();

        try {

            // The thread check runs first, so an overloaded service rejects the request before any
            // parsing or routing work.
            if (!service.isLongTermThreadAvailable()) {
                throw new Osm2poException(Osm2poErrorEnum.ERR_TOO_MANY_REQUESTS);
            }

            Properties params;
            if (null == csvArgs) {
                params = new Properties();
            } else {
                params = Utils.readArgsIntoProps(csvArgs.split(","));
            }

            // Absent routerId defaults to 0; the value is parsed as a double and cast, so
            // "routerId=1.9" selects router 1.
            int routerId = (int) Osm2poServiceHelpers.parseDoubleProperty(params, "routerId", 0);

            Class<? extends SingleTargetRouter> routerClass = config.getRouterClasses().get(routerId);
            if (null == routerClass) {
                throw new Osm2poException(Osm2poErrorEnum.ERR_ROUTER_NOT_FOUND, routerId);
            }

            // A new router instance per request keeps router state from being shared between
            // concurrent calls.
            SingleTargetRouter router = routerClass.newInstance();
            boolean isOverlayRouter = router instanceof OverlayAware;

            float maxCost = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "maxCost", 0d);
            // An absent or zero maxCost becomes Float.MAX_VALUE, meaning no cost limit.
            if (maxCost == 0f) {
                maxCost = Float.MAX_VALUE;
            }

            Osm2poServiceHelpers.parseDoubleProperty(params, "heuristicFactor", 0d);
            Osm2poServiceHelpers.parseDoubleProperty(params, "localityFactor", 0d);

            router.setLog(config.getLog());

            OverlayNode ndSource = Osm2poServiceHelpers.parseNode(graph, strSource, isOverlayRouter, true);
            OverlayNode ndTarget = Osm2poServiceHelpers.parseNode(graph, strTarget, isOverlayRouter, false);

            OverlayGraph ol = new OverlayGraph(graph);

            // Both nodes must be inserted before findPath, because the search is addressed by
            // their overlay ids.
            ol.insertNode(ndSource);
            ol.insertNode(ndTarget);

            int[] path = router.findPath(ol, ndSource.getId(), ndTarget.getId(), maxCost, params);
            if (null == path) {
                throw new Osm2poException(Osm2poErrorEnum.ERR_ROUTE_NOT_FOUND);
            }

            // The path is resolved against the same overlay it was found in.
            OverlayEdge[] route = OverlayGraph.translatePath(ol, path);

            RoutingResultSegment[] rrs = Osm2poServiceHelpers.createResult(graph, route);

            routingResult.setRoute(rrs);
            Osm2poErrorEnum ok = Osm2poErrorEnum.OK;
            routingResult.setErrorLevel(ok.getNumber());
            routingResult.setErrorMessage(ok.getMessage(null));

        } catch (Throwable t) {
            // Wrapping the Throwable supplies the numeric error level and message; the route is
            // never set on failure.
            Osm2poException osx = new Osm2poException(t);
            routingResult.setErrorLevel(osx.getNumber());
            routingResult.setErrorMessage(osx.getMessage());

        }

        return routingResult;
    }
}
