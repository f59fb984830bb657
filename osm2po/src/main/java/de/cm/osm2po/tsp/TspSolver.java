package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

/**
 * Orders the stations of a tour.
 */
public interface TspSolver {

    void init(TspMatrix matrix, Properties request, Log log);

    /**
     * Improves the tour in place; its first and last positions stay.
     * @return false if no tour of finite cost exists
     */
    boolean solveTour(int[] tour);
}
