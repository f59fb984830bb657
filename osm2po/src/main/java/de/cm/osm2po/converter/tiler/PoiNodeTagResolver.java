/*
 * Extracts POIs into "<prefix>_pois.2po" in the work directory, while DefaultNodeTagResolver still
 * does the usual node handling. open() reads "ntr.poi.clazz.<n>" properties, each a comma list of
 * "key/value" tags. Each tag gets an index, and each list's index set is mapped to class n. Per
 * node, onTags resets the collected indices and the node holder, onTag and onCoordinate fill them,
 * and onTagsComplete writes the node when its index set builds a key configured in initTags.
 * close() closes the stream after the last node.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PoiNodeTagResolver extends DefaultNodeTagResolver {

    public static final String PROP_PREFIX_CLAZZ = "ntr.poi.clazz.";    

    /**
     * Holds two kinds of keys: "key/value" tags mapped to indices from 1, and "@"-joined index
     * sets mapped to a class.
     */
    private Map<String, Integer> tagMap;
    /**
     * Indices of configured tags seen on the current node; more than 256 such tags would overflow
     * the array.
     */
    private int[] tags;
    private int nTags;
    private OsmNode nodeHolder;
    private OutStream os;
    private long nWritten;
    private Log log;

    @Override
    public void open(Config config) {
        super.open(config);
        log = config.getLog();

        nWritten = 0;
        nodeHolder = new OsmNode();
        tagMap = new HashMap<>();
        tags = new int[256];

        initTags(config.getProps());

        File poisFile = new File(config.getWorkDir(), config.getPrefix() + "_pois.2po");
        os = new OutStreamDisk(poisFile);
        // The file starts with one type-id byte for OsmNode, followed by the node records.
        os.writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
        log.info(getClass().getSimpleName() + " configured");
    }

    @Override
    public void close() {
        super.close();
        os.close();
        log.info(Utils.DF(nWritten) + " POIs extracted");
    }

    @Override
    public void onTags(long entityId) {
        super.onTags(entityId);
        nTags = 0;

        nodeHolder.clear();
        nodeHolder.setId(entityId);
    }

    @Override
    public void onCoordinate(double lat, double lon) {
        super.onCoordinate(lat, lon);
        nodeHolder.setCoord(LatLon.toCoord(lat, lon));
    }

    @Override
    public void onTagsComplete() {
        super.onTagsComplete();
        if (nTags > 0) {
            String key = makeKeySet(Arrays.copyOf(tags, nTags));
            Integer val = tagMap.get(key);
            if (val != null) {
                // byteValue keeps only the low 8 bits of the class.
                nodeHolder.setClazz(val.byteValue());
                nodeHolder.writeToStream(os);
                nWritten++;
            }
        }
    }

    @Override
    public void onTag(String key, String value) {
        super.onTag(key, value);
        Integer itag = tagMap.get(key + "/" + value);
        if (itag != null) {
            tags[nTags++] = itag;
        } else if ("name".equals(key)) {
            nodeHolder.setName(new VarString(value));
        }
    }

    /**
     * E.g. "ntr.poi.clazz.5 = amenity/pub, tourism/hotel" gives the indices 1 and 2 and maps their
     * set key to 5. A later property with the same set overwrites the class.
     */
    private void initTags(Props props) {
        int[] idxs = new int[256];
        int nextIdx = 1; // tag indices start at 1

        for (String propKey : props) {
            if (propKey.startsWith(PROP_PREFIX_CLAZZ)) {
                // A non-numeric suffix throws NumberFormatException.
                int clazz = Integer.valueOf(propKey.substring(PROP_PREFIX_CLAZZ.length()));
                String[] tags = props.getProperty(propKey).split(",");

                int nTags = tags.length;
                for (int i = 0; i < nTags; i++) {
                    String key = tags[i].trim();
                    Integer idx = tagMap.get(key);
                    if (null == idx) {
                        idx = nextIdx++;
                        tagMap.put(key, idx);
                    }
                    // idxs is reused across properties; only the first nTags slots are copied
                    // below.
                    idxs[i] = idx;
                }
                String key = makeKeySet(Arrays.copyOf(idxs, nTags));
                tagMap.put(key, clazz);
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
