package de.cm.osm2po.misc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Properties that iterate their keys. Besides strings they can hold objects (beans) that one
 * part of a run hands to another.
 */
public class Props extends Properties implements Iterable<String> {

    @Override
    public Iterator<String> iterator() {
        List<String> keys = new ArrayList<>();
        for (Object key : keySet()) {
            if (key instanceof String && get(key) instanceof String) {
                keys.add((String) key);
            }
        }
        return keys.iterator();
    }
}
