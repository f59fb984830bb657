/*
 * Combines several join filters listed by name in one comma-separated property. For each name, it
 * loads the class named in "<name>.joinFilter.class", creates an instance and opens it with that
 * name as its prefix. Calls to validate and tiledInto are passed on to every child in list order,
 * while close runs in reverse order. A way passes only if every child accepts it.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Way;

import java.util.Arrays;

public class ForkJoinFilter implements JoinFilter {

    private String PROP_FORK = "joinFilter.fork";

    private String[] prefixes;
    private JoinFilter[] joinFilters;
    private int nFilters;
    private Log log;

    @Override
    public void open(Config config, String prefix) {

        log = config.getLog();
        log.debug("Opening " + this.getClass().getSimpleName());
        if (prefix != null) {
            PROP_FORK = prefix + "." + PROP_FORK;
        }

        String fork = config.getProperty(PROP_FORK);
        String[] forks = new String[0];

        // A missing property is only logged, so forks stays empty and no child is created.
        if (null == fork) {
            log.error("Missing Property: '" + PROP_FORK + "'");
        } else {
            forks = fork.split(",");
        }

        for (int i = 0; i < forks.length; i++) {
            forks[i] = forks[i].trim();
        }

        prefixes = new String[forks.length];
        joinFilters = new JoinFilter[forks.length];
        nFilters = 0;

        for (int i = 0; i < forks.length; i ++) {
            // The key is built from the bare name, not from this filter's own prefix; for example,
            // the property "a, b" gives the key "a.joinFilter.class".
            String key = forks[i] + "." + "joinFilter." + "class";
            String clazz = config.getProperty(key);
            try {
                // A missing class name, a failed load or a failed instantiation is logged and
                // skipped. Because nFilters counts only successes, the children stay packed at the
                // front of the arrays.
                joinFilters[nFilters] = (JoinFilter) config.loadClass(clazz).newInstance();
                prefixes[nFilters] = forks[i];
                nFilters++;
            } catch (Exception e) {
                log.error("Could not create '" + key + "'");
            }
        }

        // Trims both arrays to the children that were actually created.
        prefixes = Arrays.copyOf(prefixes, nFilters);
        joinFilters = Arrays.copyOf(joinFilters, nFilters);

        if (0 == nFilters) {
            log.error("There is no filter to fork");
        }

        // Children are opened only after all of them have been created, each with its own name as
        // prefix.
        for (int i=0; i<nFilters; i++) {
            joinFilters[i].open(config, prefixes[i]);
        }
    }

    @Override
    public void close() {
        for (int i=nFilters-1; i>=0; i--) {
            joinFilters[i].close();
        }
    }

    @Override
    public boolean validate(Way way) {
        if (0 == nFilters) {
            // With no child, every way is rejected.
            return false;
        }
        boolean valid = true;
        for (int i=0; i<nFilters; i++) {
            // Uses &=, not &&, so every child's validate runs even after one has rejected the way,
            // and each child's side effects on the way still happen.
            valid &= joinFilters[i].validate(way);
        }
        return valid;
    }

    @Override
    public void tiledInto(int tileId, boolean written) {
        for (int i=0; i<nFilters; i++) {
            joinFilters[i].tiledInto(tileId, written);
        }
    }
}
