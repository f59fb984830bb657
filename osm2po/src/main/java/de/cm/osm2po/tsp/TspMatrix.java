package de.cm.osm2po.tsp;

/**
 * The costs between the stations of a TSP, by their indexes.
 */
public interface TspMatrix {

    /**
     * @return costs[from][to], NaN where unreachable
     */
    float[][] getCosts();

    /**
     * @return the stations in their given order, back to the first if asRing
     */
    int[] createFullMatrixTour(boolean asRing);

    /**
     * @return the cost of the legs from tour[x] to tour[y], NaN if a leg is unreachable or the
     *         sum reaches costLimit
     */
    float calcTourCosts(int[] tour, int x, int y, float costLimit);
}
