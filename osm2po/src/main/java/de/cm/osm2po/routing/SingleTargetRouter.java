package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

/**
 * Finds a path between two vertices. One instance serves many searches, one at a time.
 */
public interface SingleTargetRouter {

    void setLog(Log log);

    /**
     * Clears the state of the last search.
     */
    void reset();

    /**
     * @param maxCost the search ends beyond this cost, Float.MAX_VALUE for none
     * @param params request parameters the router reads, e.g. heuristicFactor, localityFactor
     * @return the path (see {@link Graph}), null if there is none
     */
    int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params);

    /**
     * @return the vertices the last search settled, in order
     */
    int[] getVisited();
}
