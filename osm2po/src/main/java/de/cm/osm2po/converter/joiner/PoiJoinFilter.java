/*
 * For ways that pass the clazz filter, looks up a POI for each node with poiExt.findByCoordinate
 * and keeps, for each POI, the closest way node seen so far. It also widens a bounding box over
 * every node it visits. On close, it writes an OSM XML file that pairs each matched node with its
 * POI through a two-node way tagged with the distance. It then logs how many POIs inside the box
 * got no node. The POI extension is either read from a file, and optionally cached in the config
 * properties under a bean name, or taken from an already cached bean. The validate method returns
 * true for every way, so this filter never removes a way.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Bounding;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.routing.PoiExtension;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PoiJoinFilter extends ClazzJoinFilter {

    /**
     * This attribute is added to every node and way written to the XML.
     */
    private static final String VERSION_ATTRIBUTE = "version=\"1\"";

    private String PROP_EXT = "joinFilter.link.ext";
    private String PROP_OUT = "joinFilter.link.out";
    private String PROP_BEAN = "joinFilter.link.bean";
    private String PROP_TAG = "joinFilter.link.tag";
    private String PROP_DEBUG = "joinFilter.link.debug";

    private PoiExtension poiExt;
    private Log log;
    private boolean debugErrors;

    /**
     * In open, the box starts inverted (latitudes 90 to -90, longitudes 180 to -180), so the first
     * visited node sets all four bounds.
     */
    private double lat1;
    private double lon1;
    private double lat2;
    private double lon2;

    private File toFile;
    /**
     * True only when this instance read the extension from a file. In that case close disconnects
     * it and removes it from the cache.
     */
    private boolean isBeanLoader;
    /**
     * This is the config's Properties object, used here as a shared map of objects, so a bean
     * cached by one filter can be found by a later one.
     */
    private Properties beanCache;

    /**
     * The key is the POI index from poi.getIndex(). The value holds the closest way node found so
     * far and its distance.
     */
    private Map<Integer, NearestNode> nearestNodeMap;

    private String tagKey;
    private String tagValue;

    private static class NearestNode {
        OsmNode node;
        double dist;
    }

    @Override
    public void open(Config config, String prefix) {

        super.open(config, prefix);

        lat1 = 90.0;
        lon1 = 180.0;
        lat2 = -90.0;
        lon2 = -180.0;

        log = config.getLog();
        beanCache = config.getProps();

        if (prefix != null) {
            PROP_EXT = prefix + "." + PROP_EXT;
            PROP_OUT = prefix + "." + PROP_OUT;
            PROP_BEAN = prefix + "." + PROP_BEAN;
            PROP_TAG = prefix + "." + PROP_TAG;
            PROP_DEBUG = prefix + "." + PROP_DEBUG;
        }

        String beanName = config.getProperty(PROP_BEAN);
        String extFilePath = config.getProperty(PROP_EXT);
        String xmlFilePath = config.getProperty(PROP_OUT);
        String osmTag = config.getProperty(PROP_TAG);
        debugErrors = Boolean.valueOf(config.getProperty(PROP_DEBUG));

        File fromFile = null;

        // Either a file path or a bean name must be given; without both, open throws.
        if (null == extFilePath) {
            if (null == beanName) {
                throw new IllegalArgumentException("Property missing: '"+ PROP_EXT + "'");
            }
        } else {
            fromFile = new File(extFilePath);
            if (! fromFile.exists()) {
                throw new IllegalArgumentException("File not found: '" + fromFile + "'");
            }
        }

        // Without an output path, the file is "<config prefix>_poi.osm" in the working directory.
        // A bare file name with no parent directory is also placed in the working directory.
        if (null == xmlFilePath) {
            toFile = new File(config.getWorkDir(), config.getPrefix()+"_poi.osm");
        } else {
            toFile = new File(xmlFilePath);
            if (null == toFile.getParent()) {
                toFile = new File(config.getWorkDir(), toFile.getName());
            }
        }

        if (osmTag != null) {
            // For example, "a/b" gives key "a" and value "b". Any other number of parts is only
            // logged, and no extra tag is written.
            String[] tagKV = osmTag.split("/");
            if (tagKV.length == 2) {
                tagKey = tagKV[0].trim();
                tagValue = tagKV[1].trim();
            } else {
                log.warn("Use '/' to separate key and value of '" + osmTag + "'");
            }
        }

        nearestNodeMap = new HashMap<>(0x1000);

        // Either reuse a cached bean or load the extension from file and optionally cache it
        if (null == fromFile) {
            isBeanLoader = false;
            log.info("Connecting nodes from Bean '" + beanName + "' to '" + toFile.getName() + "'");
            // When no file is given, the bean must already be in the cache, or open throws.
            poiExt = (PoiExtension) beanCache.get(beanName);
            if (null == poiExt) {
                throw new IllegalArgumentException("Bean '" + beanName + "' not found. Parameter '" + PROP_EXT + "' missing?");
            }
        } else {
            isBeanLoader = true;
            log.info("Connecting nodes from '" + fromFile.getName() + "' to '" + toFile.getName() + "'");
            InStream inStream = new InStreamDisk(fromFile);
            poiExt = new PoiExtension();
            // The extension is connected before its data is read from the stream.
            poiExt.connect(null, config.getLog(), config.getProps());
            poiExt.readFromStream(inStream);
            inStream.close();
            if (beanName != null) {
                log.info("Caching Bean '" + beanName + "' for later use");
                beanCache.put(beanName, poiExt);
            }
        }
    }

    @Override
    public void close() {
        super.close();
        // Writing the XML and logging the statistics both call poiExt.findByIndex, so they must
        // run before the extension is disconnected below.
        writeOsmXml();
        logStatistics();
        if (isBeanLoader) {
            poiExt.disconnect();
            // Removes the first cache entry that maps to this extension object.
            beanCache.values().remove(poiExt);
            poiExt = null;
        }
    }

    @Override
    public boolean validate(Way way) {

        if (super.validate(way)) {

            for (Node node : way.getNodes()) {

                double lat = node.getLat();
                double lon = node.getLon();

                OsmNode poi = poiExt.findByCoordinate(lat, lon);

                // The box grows for every node of an accepted way, whether or not the node matched
                // a POI.
                if (lat < lat1) {
                    lat1 = lat;
                }
                if (lat > lat2) {
                    lat2 = lat;
                }
                if (lon < lon1) {
                    lon1 = lon;
                }
                if (lon > lon2) {
                    lon2 = lon;
                }

                if (poi != null) {
                    // The distance comes from GeoUtils.calcDistance, in whatever unit that method
                    // uses.
                    double dist = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());
                    int poiIdx = poi.getIndex();
                    NearestNode nearestNode = nearestNodeMap.get(poiIdx);
                    if (null == nearestNode) {
                        nearestNode = new NearestNode();
                        nearestNode.node = node;
                        nearestNode.dist = dist;
                        nearestNodeMap.put(poiIdx, nearestNode);
                    } else {
                        // Only a strictly smaller distance replaces the stored node, so on a tie
                        // the first node seen stays.
                        if (dist < nearestNode.dist) {
                            nearestNode.dist = dist;
                            nearestNode.node = node;
                        }
                    }
                }
            }
        }
        return true;
    }


    private void writeNodeXml(Writer xml, OsmNode osmNode, boolean isPoi) throws Exception {
        byte clazz = osmNode.getClazz();
        int flags = osmNode.getFlags();
        VarString vName = osmNode.getName();
        // The name is escaped for XML; a null name means no name tag is written.
        String name = null == vName ? null : Utils.stringToXmlUTF8(vName.toString());
        xml.write("\n  <node id=\"" + osmNode.getId() + "\" lat=\"" + osmNode.getLat() + "\" lon=\"" + osmNode.getLon() + "\" " + VERSION_ATTRIBUTE + ">");
        xml.write("\n    <tag k=\"ispoi\" v=\"" + isPoi + "\"/>");
        if (name != null) {
            xml.write("\n    <tag k=\"name\" v=\"" + name + "\"/>");
        }
        if (tagKey != null) {
            xml.write("\n    <tag k=\"" + tagKey + "\" v=\"" + tagValue + "\"/>");
        }
        // A clazz or flags value of zero is left out of the XML.
        if (clazz != 0) {
            xml.write("\n    <tag k=\"clazz\" v=\"" + clazz + "\"/>");
        }
        if (flags != 0) {
            xml.write("\n    <tag k=\"flags\" v=\"" + flags + "\"/>");
        }
        xml.write("\n  </node>");
    }


    private void writeOsmXml() {
        try {
            if (toFile.getParentFile() !=  null) {
                toFile.getParentFile().mkdirs();
            }
            Writer xml = new PrintWriter(toFile);
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\"OSM2PO\">");

            // nodes
            for (Map.Entry<Integer, NearestNode> entry : nearestNodeMap.entrySet()) {
                int poiIdx = entry.getKey();
                OsmNode poiNode = poiExt.findByIndex(poiIdx);
                OsmNode osmNode = entry.getValue().node;
                writeNodeXml(xml, osmNode, false);
                writeNodeXml(xml, poiNode, true);
            }

            // ways
            long wayId = 0;
            for (Map.Entry<Integer, NearestNode> entry : nearestNodeMap.entrySet()) {
                wayId++;
                int poiIdx = entry.getKey();
                OsmNode poiNode = poiExt.findByIndex(poiIdx);
                OsmNode osmNode = entry.getValue().node;
                VarString vPoiName = poiNode.getName();
                String poiName = null == vPoiName ? null : Utils.stringToXmlUTF8(vPoiName.toString());
                xml.write("\n  <way id=\"" + wayId + "\" " + VERSION_ATTRIBUTE + ">");
                xml.write("\n    <nd ref=\"" + osmNode.getId() + "\"/>");
                xml.write("\n    <nd ref=\"" + poiNode.getId() + "\"/>");
                xml.write("\n    <tag k=\"distance\" v=\"" + entry.getValue().dist + "\"/>");
                if (poiName != null) {
                    xml.write("\n    <tag k=\"name\" v=\"" + poiName + "\"/>");
                }
                if (tagKey != null) {
                    xml.write("\n    <tag k=\"" + tagKey + "\" v=\"" + tagValue + "\"/>");
                }
                xml.write("\n  </way>");
            }

            xml.write("\n</osm>");
            xml.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks the POI indexes from 0 upward and stops at the first index for which findByIndex
     * returns null. An index missing from nearestNodeMap counts as missing only if its POI lies
     * inside the visited box, while nPois counts every index checked. For example, with POIs 0..4,
     * matches at 0 and 2, POIs 1 and 4 inside the box and POI 3 outside, the loop stops at index 5
     * with nPois 5 and nMissing 2.
     */
    private void logStatistics() {
        int nMissing = 0;
        int nPois = 0;
        // If no node was visited, the box keeps its inverted starting values.
        Bounding bounding = new Bounding(lat1, lon1, lat2, lon2);
        log.info("Checking missing connections in " + toFile.getName() + "\ninside "
                + bounding);
        for (int x=0; ; x++) {
            if (null == nearestNodeMap.get(x)) {
                OsmNode poi = poiExt.findByIndex(x);
                if (null == poi) {
                    if (0 == nMissing) {
                        log.info(Utils.DF(nPois) + " POIs checked, all connected.");
                    } else {
                        String msg = Utils.DF(nPois) + " POIs checked, " + Utils.DF(nMissing) + " connections missing.";
                        if (debugErrors) {
                            msg += "\nDetailed Logs on Debug-Level.";
                        } else {
                            msg += "\nSet "+PROP_DEBUG+"=true to see details.";
                        }
                        log.warn(msg);
                    }
                    break;
                }
                if (bounding.contains(poi)) {
                    nMissing++;
                    if (debugErrors) {
                        log.debug(poi.getName() + " NOT connected: " + poi);
                    }
                }
            }
            nPois++;
        }
    }

}
