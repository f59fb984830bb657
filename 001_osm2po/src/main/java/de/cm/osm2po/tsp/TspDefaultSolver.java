package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

/**
 * Local search: reverses segments and moves single stations between the fixed first and last
 * position as long as the tour gets cheaper.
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
                    for (int move = 0; move < 3; move++) {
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

    // 0 reverses tour[i..j], 1 moves tour[i] behind tour[j], 2 moves tour[j] before tour[i]
    private static void apply(int[] tour, int move, int i, int j) {
        if (0 == move) {
            for (int a = i, b = j; a < b; a++, b--) {
                int t = tour[a];
                tour[a] = tour[b];
                tour[b] = t;
            }
        } else if (1 == move) {
            int t = tour[i];
            System.arraycopy(tour, i + 1, tour, i, j - i);
            tour[j] = t;
        } else {
            int t = tour[j];
            System.arraycopy(tour, i, tour, i + 1, j - i);
            tour[i] = t;
        }
    }

    private static void undo(int[] tour, int move, int i, int j) {
        apply(tour, 0 == move ? 0 : 3 - move, i, j);
    }
}
