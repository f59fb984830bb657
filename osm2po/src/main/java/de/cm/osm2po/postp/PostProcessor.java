package de.cm.osm2po.postp;

import de.cm.osm2po.Config;

/**
 * A step after the graph is built, configured as postp.N.class; its keys start with
 * Config.POSTP(N).
 */
public interface PostProcessor {

    void run(Config config, int index) throws Exception;
}
