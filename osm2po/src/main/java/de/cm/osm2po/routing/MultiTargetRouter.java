package de.cm.osm2po.routing;

import java.util.Properties;

/**
 * A router that also searches from one source to many targets at once.
 */
public interface MultiTargetRouter extends SingleTargetRouter {

    void traverse(Graph graph, int sourceId, int[] targetIds, float maxCost, Properties props);

    boolean isVisited(int vertexId);

    float getCost(int vertexId);

    int[] makePath(int vertexId);
}
