/*
 * Answers the fg command with a JSON object listing the boundaries that contain a point and the
 * POI nearest to it. handle reads the point through PositionHandler.parsePoint, asks the graph for
 * its BndExtension and PoiExtension, and builds the text by hand in one StringBuilder. The appends
 * must stay in this order for the braces and commas to match.
 */
package de.cm.osm2po.service.ajax;

import static de.cm.osm2po.routing.RoutingResultWriter.json;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.MultiPolygon;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.routing.BndExtension;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.PoiExtension;
import de.cm.osm2po.service.Osm2poServiceAjaxHandler;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * cmd fg: the boundaries (BndExtension) that contain pt=lat,lon and the POI (PoiExtension)
 * nearest to it, as far as the graph holds these extensions.
 */
public class GeoHandler implements Osm2poServiceAjaxHandler {

    @Override
    public boolean isLongTermResponse() {
        return false;
    }

    /**
     * Passes the name's string form to json, or null when there is no name.
     */
    private static String name(Object name) {
        return json(null == name ? null : name.toString());
    }

    @Override
    public byte[] handle(String cmd, Config config, Graph graph, Properties request) throws Exception {
        if (!"fg".equals(cmd)) {
            return null;
        }
        // Throws Osm2poException when pt is missing or is not two comma-separated floats; pt[0] is
        // the latitude and pt[1] the longitude.
        float[] pt = PositionHandler.parsePoint(request);
        StringBuilder sb = new StringBuilder("{\"boundaries\":[");
        BndExtension bnd = graph.getExtension(BndExtension.class);
        if (bnd != null) {
            MultiPolygon[] polygons = bnd.findByCoordinate(pt[0], pt[1]);
            for (int i = 0; i < polygons.length; i++) {
                // The comma goes before every element but the first, so two polygons give
                // {...},{...} with no trailing comma.
                sb.append(i > 0 ? "," : "").append("{\"id\":").append(polygons[i].getId()).append(",\"clazz\":")
                        .append(polygons[i].getClazz()).append(",\"name\":").append(name(polygons[i].getName())).append("}");
            }
        }
        sb.append("],\"poi\":");
        PoiExtension pois = graph.getExtension(PoiExtension.class);
        // Without a PoiExtension, or with no match, poi stays null and the JSON literal null is
        // written.
        OsmNode poi = null == pois ? null : pois.findByCoordinate(pt[0], pt[1]);
        if (null == poi) {
            sb.append("null");
        } else {
            sb.append("{\"id\":").append(poi.getId()).append(",\"clazz\":").append(poi.getClazz()).append(",\"name\":")
                    .append(name(poi.getName())).append(",\"lat\":").append(poi.getLat()).append(",\"lon\":")
                    .append(poi.getLon()).append("}");
        }
        // Closes the outer object.
        return sb.append("}").toString().getBytes(StandardCharsets.UTF_8);
    }
}
