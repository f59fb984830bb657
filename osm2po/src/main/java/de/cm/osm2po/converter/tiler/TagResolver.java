package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;

/**
 * Called as open once, then for each entity onTags, onTag/onObj per tag and onTagsComplete, then
 * the getters; close runs at the end. The getters reflect only the current entity.
 */
public interface TagResolver {

    /**
     * 0 means no class and no flags.
     */
    byte CLAZZ_NULL = 0;
    int FLAGS_NULL = 0;

    /**
     * Configures this resolver.
     */
    void open(Config config);

    /**
     * Close resources, write out stuff, finish work
     */
    void close();

    /**
     * Called when a browser starts traversing a new OSM-entity.
     */
    void onTags(long entityId);

    /**
     * Called by the osm-reader for each tag.
     */
    void onTag(String key, String value);

    /**
     * Called for each object value of the current entity.
     */
    void onObj(String key, Object value);

    /**
     * Called when the browser has traversed all tags from one OSM-entity
     */
    void onTagsComplete();

    /**
     * Returns true if the current entity has all required properties.
     */
    boolean isValid();

    /**
     *
     * @return The actual flags
     */
    int getFlags();

    /**
     *
     * @return The actual class
     */
    byte getClazz();

    /**
     *
     * @return The actual name.
     */
    String getName();
}
