package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

/**
 * A step of a run that Main drives: init, run, close.
 */
public interface Processor {

    void init(Config config);

    void run();

    void close();
}
