package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;
import java.util.Properties;

/**
 * Local search: reverses segments and moves blocks of stations, kept in their order, between the
 * fixed first and last position as long as the tour gets cheaper.
 */
public class TspDefaultSolver implements TspSolver {

    private TspMatrix matrix;
    private Log log;

    @Override
    public void init(TspMatrix matrix, Properties request, Log log) {
        this.matrix = matrix;
        this.log = null == log ? Log.std() : log;
    }

    @Override
    public boolean solveTour(int[] tour) {
        int last = tour.length - 1;
        float best = matrix.calcTourCosts(tour, 0, last, Float.MAX_VALUE);
        boolean improved = true;
        while (improved) {
            improved = false;
            for (int i = 1; i < last; i++) {
                for (int j = i + 1; j < last; j++) {
                    for (int move = 0; move <= j - i; move++) {
                        apply(tour, move, i, j);
                        float cost = matrix.calcTourCosts(tour, 0, last, Float.isNaN(best) ? Float.MAX_VALUE : best);
                        if (!Float.isNaN(cost)) {
                            best = cost;
                            improved = true;
                        } else {
                            undo(tour, move, i, j);
                        }
                    }
                }
            }
        }
        log.debug("Tour costs " + best);
        return !Float.isNaN(best);
    }

    // 0 reverses tour[i..j], move > 0 rotates it left, which moves the block tour[i..i+move-1] behind the rest
    private static void apply(int[] tour, int move, int i, int j) {
        int[] part = Arrays.copyOfRange(tour, i, j + 1);
        for (int k = 0; k < part.length; k++) {
            tour[i + k] = part[0 == move ? part.length - 1 - k : (k + move) % part.length];
        }
    }

    private static void undo(int[] tour, int move, int i, int j) {
        apply(tour, 0 == move ? 0 : j - i + 1 - move, i, j);
    }
}
