package de.cm.osm2po.service.ajax;

import de.cm.osm2po.Config;
import de.cm.osm2po.errors.Osm2poErrorEnum;
import de.cm.osm2po.errors.Osm2poException;
import de.cm.osm2po.misc.Base32;
import de.cm.osm2po.primitives.RandomAccessArray;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.service.Osm2poServiceAjaxHandler;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * cmd fp: snaps pt=lat,lon onto the graph and answers the nearest vertex, the snapped position
 * and the Base32 form of the snapped node, which route and TSP take as source or target.
 */
public class PositionHandler implements Osm2poServiceAjaxHandler {

    @Override
    public boolean isLongTermResponse() {
        return false;
    }

    /**
     * @return lat and lon of the request parameter pt
     */
    static float[] parsePoint(Properties request) throws Osm2poException {
        String pt = request.getProperty("pt", "");
        try {
            String[] latLon = pt.split(",");
            return new float[] {Float.parseFloat(latLon[0].trim()), Float.parseFloat(latLon[1].trim())};
        } catch (RuntimeException e) {
            throw new Osm2poException(Osm2poErrorEnum.ERR_PARAMETER_INVALID, "pt", pt);
        }
    }

    @Override
    public byte[] handle(String cmd, Config config, Graph graph, Properties request) throws Exception {
        if (!"fp".equals(cmd)) {
            return null;
        }
        float[] pt = parsePoint(request);
        OverlayNode node = new OverlayNode(pt[0], pt[1]);
        if (!node.snap(graph, null)) {
            throw new Osm2poException(Osm2poErrorEnum.ERR_SOURCE_NOT_FOUND);
        }
        RandomAccessArray raa = new RandomAccessArray();
        node.writeToStream(raa);
        byte[] bytes = new byte[(int) raa.getWriteIndex()];
        raa.readBytes(bytes);
        return ("{\"vertexId\":" + graph.findClosestVertexId(node.getLat(), node.getLon())
                + ",\"lat\":" + node.getLat() + ",\"lon\":" + node.getLon()
                + ",\"node\":\"" + Base32.encode(bytes) + "\"}").getBytes(StandardCharsets.UTF_8);
    }
}
