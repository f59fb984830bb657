/*
 * Adds a node class, chosen from configured tag combinations, on top of DefaultNodeTagResolver.
 * open() reads "ntr.clazz.<n>" properties. Each value holds ';'-separated sets of comma-separated
 * "key/value" tags, every tag gets an index from 1, and every set maps to class n. Per node, onTag
 * collects the indices of matching tags, onTagsComplete looks up their set key, and getClazz falls
 * back to that class only when the superclass gives 0.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Props;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SimpleNodeTagResolver extends DefaultNodeTagResolver {

    public final static String PROP_PREFIX_CLAZZ = "ntr.clazz.";
    
    private Map<String, Integer> tagMap;
    private int[] tags;
    private int nTags;
    /**
     * Reset to 0 per node; it stays 0 unless the collected set matches a configured one.
     */
    private byte clazz;

    @Override
    public void open(Config config) {
        super.open(config);

        tagMap = new HashMap<>();
        tags = new int[256];

        initTags(config.getProps());
    }

    @Override
    public void onTags(long entityId) {
        super.onTags(entityId);
        nTags = 0;
        clazz = 0;
    }

    @Override
    public void onTagsComplete() {
        super.onTagsComplete();
        if (nTags > 0) {
            String key = makeKeySet(Arrays.copyOf(tags, nTags));
            Integer val = tagMap.get(key);
            if (val != null) {
                // byteValue keeps only the low 8 bits of the configured class.
                clazz = val.byteValue();
            }
        }
    }    

    @Override
    public void onTag(String key, String value) {
        super.onTag(key, value);
        Integer itag = tagMap.get(key + "/" + value);
        if (itag != null) {
            tags[nTags++] = itag;
        }
    }

    @Override
    public byte getClazz() {
        // A nonzero class from the superclass takes precedence.
        byte clazz = super.getClazz();
        if (0 == clazz) {
            clazz = this.clazz;
        }
        return clazz;
    }

    private void initTags(Props props) {
        int[] idxs = new int[256];
        int nextIdx = 1; // tag indices start at 1

        for (String propKey : props) {
            if (propKey.startsWith(PROP_PREFIX_CLAZZ)) {
                int clazz = Integer.valueOf(propKey.substring(PROP_PREFIX_CLAZZ.length()));
                String propValue = props.getProperty(propKey);
                // E.g. "ntr.clazz.3 = railway/level_crossing; highway/crossing, crossing/zebra"
                // gives two sets, and both map to 3.
                String[] tagSets = propValue.split(";");
                for (String tagSet : tagSets) {
                    String[] tags = tagSet.split(",");
                    int nTags = tags.length;
                    for (int i = 0; i < nTags; i++) {
                        String key = tags[i].trim();
                        Integer idx = tagMap.get(key);
                        if (null == idx) {
                            idx = nextIdx++;
                            tagMap.put(key, idx);
                        }
                        // idxs is reused across sets; only the first nTags slots are copied below.
                        idxs[i] = idx;
                    }
                    String key = makeKeySet(Arrays.copyOf(idxs, nTags));
                    tagMap.put(key, clazz);
                }
            }
        }
    }

    private String makeKeySet(int[] arr) {
        String s = "";
        arr = ArrayUtils.intArrayDistinct(arr);
        for (int i = 0; i < arr.length; i++) {
            s += "@" + arr[i];
        }
        return s;
    }
}
