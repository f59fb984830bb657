package de.cm.osm2po.service;

import de.cm.osm2po.Config;
import de.cm.osm2po.routing.Graph;

import java.util.Properties;

/**
 * The service asks handlers in list order for each cmd and sends the first non-null result. A
 * long-term handler is only asked while a long-term thread slot is free.
 */
public interface Osm2poServiceAjaxHandler {

    /**
     * @return true if we need a thread for processing this request
     */
    boolean isLongTermResponse();

    /**
     * This method is consecutively called for every request (cmd) which is send by AJAX
     *
     * @param cmd the ajax-url-param named 'cmd', e.g. http://.../osm2po/request?cmd=route&frompt=50,8.7&topt=50,8.8
     * @param cfg osm2po.config
     * @param graph global graph
     * @param req request including all ajax-url-params e.g. {cmd: route, frompt: "50,8.7", topt:"50,8.8"}
     * @return null, if the cmd does not match this handler, if not it returns a byte stream, normaly of type JSON, CSV, Shapefile, GEOJSON
     */
    byte[] handle(String cmd, Config cfg, Graph graph, Properties req) throws Exception;
    
}
