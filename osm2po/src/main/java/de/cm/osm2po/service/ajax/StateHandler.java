/*
 * Saves and restores a named UI state string per graph for the "st" and "rt" commands. Both build
 * the storage key from the tspStateName request property, a "-" and the graph id, so one name used
 * with two graphs gives two separate entries. "st" stores the tspState property, defaulting to
 * "[]", and answers with a confirmation line; "rt" answers with the stored text or a not-found
 * message, and other commands get null.
 */
package de.cm.osm2po.service.ajax;

import de.cm.osm2po.Config;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.Osm2poServiceAjaxHandler;
import de.cm.osm2po.service.Osm2poServiceHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class StateHandler implements Osm2poServiceAjaxHandler {

    @Override
    public boolean isLongTermResponse() {
        return false;
    }

    @Override
    public byte[] handle(String cmd, Config config, Graph graph, Properties request) throws Exception {

        byte[] response = null;

        if ("st".equals(cmd)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            String tspStateName = request.getProperty("tspStateName");
            // For example, name "tour1" on graph 7 gives the key "tour1-7"; the restore branch
            // below must build the key the same way to find it.
            String tspStateKey = tspStateName + "-" + graph.getGraphId();
            String tspStateVal = request.getProperty("tspState", "[]");
            Osm2poServiceHelpers.saveUiState(tspStateKey, tspStateVal);
            baos.write(("#" + tspStateName + " saved.").getBytes(StandardCharsets.UTF_8));
            response = baos.toByteArray();
        } else if ("rt".equals(cmd)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            String tspStateName = request.getProperty("tspStateName");
            String tspStateKey = tspStateName + "-" + graph.getGraphId();
            String tspStateVal = Osm2poServiceHelpers.loadUiState(tspStateKey);
            // A null from loadUiState means nothing was stored under this key; the reply is then a
            // message starting with "#" instead of the state.
            if (null == tspStateVal) {
                baos.write(("#'" + tspStateName + "' not found.\n" + "for Graph #" + graph.getGraphId()).getBytes(StandardCharsets.UTF_8));
            } else {
                // The stored value is returned unchanged, encoded as UTF-8.
                baos.write(tspStateVal.getBytes(StandardCharsets.UTF_8));
            }
            response = baos.toByteArray();
        }

        return response;
    }
}
