package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;

/**
 * Decides which joined ways are written; configured by joinFilter.class.
 */
public interface JoinFilter {

    /**
     * @param prefix null, or the name whose keys "prefix.KEY" configure this filter
     */
    void open(Config config, String prefix);

    /**
     * @return true if the way is to be written
     */
    boolean validate(Way way);

    /**
     * Follows validate for every way.
     * @param tileId the tile of all nodes of the way, -1 if they lie in several tiles
     * @param written whether the way was written
     */
    void tiledInto(int tileId, boolean written);

    void close();
}
