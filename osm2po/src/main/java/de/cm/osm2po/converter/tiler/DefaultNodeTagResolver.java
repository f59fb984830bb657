/*
 * Collects a name and two markers from each node's tags, and reports every node as valid with no
 * flags, no clazz and no extra value. A node's tags arrive as one onTags call followed by one
 * onTag per tag. The getters return what that sequence left behind, so they must be read before
 * the next node's onTags resets the fields.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.Var;

/**
 * Keeps every node, with its name and whether it is a level crossing or a barrier.
 */
public class DefaultNodeTagResolver implements NodeTagResolver {

    private String name;
    private boolean isLevelCrossing;
    private boolean isBarrier;

    @Override
    public void open(Config config) {
    }

    @Override
    public void close() {
    }

    @Override
    public void onTags(long entityId) {
        // Resetting here keeps the name or a marker of the previous node from carrying over to a
        // node without such tags.
        name = null;
        isLevelCrossing = false;
        isBarrier = false;
    }

    /**
     * A null key, as sent by parsers without tags, is ignored.
     */
    @Override
    public void onTag(String key, String value) {
        // A later name tag overwrites an earlier one of the same node.
        if ("name".equals(key)) {
            name = value;
        } else if ("railway".equals(key) && "level_crossing".equals(value)) {
            isLevelCrossing = true;
        } else if ("barrier".equals(key) && !"no".equals(value)) {
            isBarrier = true;
        }
    }

    @Override
    public void onObj(String key, Object value) {
    }

    @Override
    public void onTagsComplete() {
    }

    @Override
    public void onCoordinate(double lat, double lon) {
    }

    @Override
    public boolean isValid() {
        // Every node is kept, whatever its tags.
        return true;
    }

    @Override
    public int getFlags() {
        return FLAGS_NULL;
    }

    @Override
    public byte getClazz() {
        return CLAZZ_NULL;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isLevelCrossing() {
        return isLevelCrossing;
    }

    @Override
    public boolean isBarrier() {
        return isBarrier;
    }

    @Override
    public Var<?> getAny() {
        return null;
    }
}
