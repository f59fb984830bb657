/*
 * Static helpers for request handling over a Graph. They turn overlay edges into routing result
 * segments and parse a node given as an encoded overlay node, a coordinate pair or a vertex id.
 * They also read numeric and bounds parameters from request Properties and keep UI state in a
 * version-named properties file in the jar directory. The methods share no state, and saveUiState
 * and loadUiState reread the file on every call.
 */
package de.cm.osm2po.service;

import de.cm.osm2po.Version;
import de.cm.osm2po.errors.Osm2poErrorEnum;
import de.cm.osm2po.errors.Osm2poException;
import de.cm.osm2po.misc.Base32;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Bounding;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.RandomAccessArray;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultSegment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Osm2poServiceHelpers {
    
    // keeps saved UI states
    // file name changes with the version number
    public static final String SERVICESTATE_FILENAME = ".osm2po." + Version.getVersion() + ".server.states";

    
    private Osm2poServiceHelpers() {

    }
    
    /**
     * The result array is as long as the input, and a slot is null wherever createRRS returns
     * null.
     */
    public static RoutingResultSegment[] createResult(Graph graph, OverlayEdge[] overlayEdges) {
       RoutingResultSegment[] rrs = new RoutingResultSegment[overlayEdges.length];
       for (int i=0; i<overlayEdges.length; i++) {            
           rrs[i] = createRRS(graph, overlayEdges[i]);
       }
       return rrs;
    }
    
    public static RoutingResultSegment createRRS(Graph graph, OverlayEdge overlayEdge) {
        if (null==overlayEdge) { return null; }
        // The segment is looked up by edge index; geometry, h and km are set on it only when the
        // overlay edge has coordinates, otherwise it is returned as the graph gave it.
        RoutingResultSegment rrs = graph.lookupSegment(overlayEdge.getEdgeIdx());
        if (null==rrs) { return null; }
        LatLons coords = overlayEdge.getGeometry();
        if (coords!=null) {
            rrs.setCoords(coords);
            rrs.setH(overlayEdge.getH());
            rrs.setKm(overlayEdge.getKm());
        }
        return rrs;
    }
    
    public static OverlayNode parseNode(Graph graph, String strNode, boolean forOverlayRouting, boolean forSource) throws Osm2poException {

        // The error codes depend on whether the node is the source or the target, so a caller can
        // tell which end failed.
        Osm2poErrorEnum errNotFound = forSource ?  
                Osm2poErrorEnum.ERR_SOURCE_NOT_FOUND : 
                Osm2poErrorEnum.ERR_TARGET_NOT_FOUND;
            Osm2poErrorEnum errInvalid = forSource ? 
                Osm2poErrorEnum.ERR_SOURCE_INVALID : 
                Osm2poErrorEnum.ERR_TARGET_INVALID;
            
        // is strNode an encoded OverlayNode?
        if (strNode.startsWith("A")) {
            // A string starting with "A" is decoded as a serialized OverlayNode. For overlay
            // routing it is returned as is; otherwise its position is rewritten as "lat,lon" and
            // handled by the coordinate branch below.
            byte[] olnBytes = Base32.decode(strNode);
            RandomAccessArray raa = new RandomAccessArray();
            raa.writeBytes(olnBytes, olnBytes.length);
            OverlayNode oln = new OverlayNode().readFromStream(raa);
            if (forOverlayRouting) {
                return oln;
            } else {
                strNode = oln.getLat() + "," + oln.getLon();
            }
        }
        
        // if strNode is a pair of coordinates
        String[] arrStrLatLon = strNode.split(",");
        // Exactly two comma parts count as coordinates, e.g. "50.1,8.7"; anything else is tried as
        // a vertex id.
        if (arrStrLatLon.length == 2) {
            float lat;
            float lon;
            try {
                lat = Float.parseFloat(arrStrLatLon[0]);
                lon = Float.parseFloat(arrStrLatLon[1]);
            } catch (NumberFormatException e) {
                throw new Osm2poException(errInvalid);
            }
            if (forOverlayRouting) {
                OverlayNode overlayNode = new OverlayNode(lat, lon);
                // Overlay routing snaps the point onto the graph, while plain routing uses the
                // closest vertex; either one failing gives the not-found error.
                if (!overlayNode.snap(graph, null)) {
                    throw new Osm2poException(errNotFound);
                }
                return overlayNode;
            } else {
                int vertexId = graph.findClosestVertexId(lat, lon);
                if (vertexId<0) {
                    throw new Osm2poException(errNotFound);
                }
                return new OverlayNode(vertexId);
            }
        }
        
        // must be a vertexId        
        int vertexId = 0;
        try {
            vertexId = Integer.parseInt(strNode);
        } catch (NumberFormatException e) {
            throw new Osm2poException(errInvalid);
        }

        // check if id is within range of the edge entries
        int maxVertexId = graph.getEdgeEntries().length - 1;
        // Valid ids run from 0 to the edge entry count minus one, e.g. 0..999 for 1000 entries; a
        // number outside that range is reported as invalid rather than not found.
        if (vertexId < 0 || vertexId > maxVertexId) {
            throw new Osm2poException(errInvalid);
        }

        return new OverlayNode(vertexId);
    }
    
    public static double parseDoubleProperty(Properties props, String key, double defaultValue) throws Osm2poException {
        String strNum = props.getProperty(key);
        // A missing key gives the default, but a present value that does not parse fails with
        // ERR_PARAMETER_INVALID naming the key and the value.
        if (null == strNum) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(strNum);
        } catch (Exception e) {
            throw new Osm2poException(Osm2poErrorEnum.ERR_PARAMETER_INVALID, key, strNum);
        }
    }
    
    public static Bounding parseBounding(Properties props) {
        try {
            // The four "bounds" values are passed with each pair swapped, e.g. "8.6,50.0,8.8,50.2"
            // gives Bounding(50.0, 8.6, 50.2, 8.8). A missing key, fewer than four values or a bad
            // number yields the whole-world default below.
            String[] uiBounds = props.getProperty("bounds").split(",");
            return new Bounding(
                    Double.parseDouble(uiBounds[1].trim()),
                    Double.parseDouble(uiBounds[0].trim()),
                    Double.parseDouble(uiBounds[3].trim()),
                    Double.parseDouble(uiBounds[2].trim())
            );
        } catch (Exception e) {
            //ok we return a default
        }
        return new Bounding(-90.0, -180.0, 90.0, 180.0);
    }
    /**
     * Saves the UI state by key
     */
    public static void saveUiState(String key, String value) throws Exception {
        // Reads the whole file, changes one key and writes everything back, so other saved keys
        // survive; because the file name includes the version, states saved by another version are
        // not read.
        Properties props = new Properties();
        File jarDir = Utils.getJarDir();
        File propsFile = new File(jarDir, SERVICESTATE_FILENAME);
        if (propsFile.exists()) {
            InputStream is = new FileInputStream(propsFile);
            props.load(is);
            is.close();
        }
        props.setProperty(key, value);
        OutputStream os = new FileOutputStream(propsFile);
        props.store(os, "Osm2poService saved states");
        os.close();
    }
    
    /**
     * @return the UI state by key
     */
    public static String loadUiState(String key) throws Exception {
        Properties props = new Properties();
        File jarDir = Utils.getJarDir();
        File propsFile = new File(jarDir, SERVICESTATE_FILENAME);
        if (propsFile.exists()) {
            InputStream is = new FileInputStream(propsFile);
            props.load(is);
            is.close();
        }
        // Null when either the file or the key does not exist.
        return props.getProperty(key);
    }
    
}
