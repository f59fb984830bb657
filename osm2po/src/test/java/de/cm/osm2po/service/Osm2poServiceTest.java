/*
 * Starts one HTTP service for the whole class over a graph built in @BeforeClass, then sends it
 * plain query commands and SOAP requests and compares the answers as text. The graph and the
 * service are shared by all tests and stopped in @AfterClass. call is the single request path: it
 * turns a language value into an Accept-Language header and a SOAP body into a POST. Probe exists
 * only to show that the service refuses a class before initializing it.
 */
package de.cm.osm2po.service;

import static org.junit.Assert.*;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.TilerTest;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Osm2poServiceTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Osm2poService service;

    /**
     * Set only by Probe's static initializer, so it shows whether the service ever initialized
     * that class.
     */
    private static boolean probeLoaded;

    public static class Probe {
        static {
            probeLoaded = true;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        TilerTest.run(tmp.getRoot(), "cmd=tjgp", "disablePreFilter=true");
        int port;
        // Binding port 0 lets the system pick a free port, which is read and then released for the
        // service to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        service = new Osm2poService();
        // Config gets the same prefix and workDir as the run above, so the service loads that
        // graph and listens on the chosen port.
        service.startService(new Config(new String[] {"config=osm2po.config", "prefix=t", "workDir=" + tmp.getRoot(),
                "service.port=" + port}));
    }

    @AfterClass
    public static void stop() {
        service.stopService();
    }

    private static String call(String query, String lang, String soap) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(service.getUrl() + query).openConnection();
        // The language header selects the language of error messages, as the German answer in
        // positionRouteVisitedAndHull shows.
        if (lang != null) {
            c.setRequestProperty("Accept-Language", lang);
        }
        if (soap != null) {
            // Writing a body through getOutputStream turns the request into a POST.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(soap.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws on an HTTP error status, so the '#Error' answers below come with a
        // success status.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String get(String query) throws Exception {
        return call("?" + query, null, null);
    }

    @Test
    public void pageAndInit() throws Exception {
        assertTrue(call("", null, null).contains("<title>osm2po</title>"));
        String init = get("cmd=init");
        // The bounds are the graph's minimum and maximum latitude and longitude.
        assertTrue(init.startsWith("initObj={\"version\":\"1.0.0\",\"bounds\":[52.5,13.4,52.51,13.41]"));
        // Router id 1 is OvlPoiRouter, and each POI category is listed with its class number and
        // tag.
        assertTrue(init.contains("{\"id\":1,\"name\":\"OvlPoiRouter\"}") && init.contains("{\"clazz\":3,\"name\":\"amenity/restaurant\"}"));
    }

    @Test
    public void positionRouteVisitedAndHull() throws Exception {
        String fp = get("cmd=fp&pt=52.5001,13.401");
        // The point is snapped onto the first edge: vertexId 0, lat moved to 52.5, and the encoded
        // position returned in node.
        assertTrue(fp, fp.startsWith("{\"vertexId\":0,\"lat\":52.5,\"lon\":13.401,\"node\":\"A"));
        // Takes the text after '"node":"' up to the last two characters, which are the closing
        // quote and brace.
        String node = fp.substring(fp.indexOf("\"node\":\"") + 8, fp.length() - 2);
        // Routes from the encoded point to vertex 8 with router 1, so the first CSV row starts at
        // the snapped point.
        String route = get("cmd=fr&routerId=1&format=csv&source=" + node + "&target=8");
        assertTrue(route, route.contains("\n0;0;100;Hauptstrasse;41;7;30.0;0.27"));
        assertTrue(route.contains("LINESTRING(13.401 52.5,13.405 52.5)"));
        assertEquals(5, route.split("\n").length);
        assertTrue(get("cmd=fr&source=0&target=8&format=geojson").startsWith("{\"type\":\"FeatureCollection\""));
        assertTrue(get("cmd=fx&source=0&target=8&format=geojson").contains("\"properties\":{\"id\":0,\"cost\":0.0}"));
        assertTrue(get("cmd=fh&source=0&target=8&format=geojson").startsWith("{\"type\":\"Polygon\",\"coordinates\":[[[13.4,52.5],"));
        // A route whose source and target are the same is refused; with a German Accept-Language,
        // the message comes in German.
        assertEquals("#Error: 10\nStart und Ziel sind gleich", call("?cmd=fr&source=3&target=3", "de-DE,de;q=0.9", null));
        assertEquals("#Error: 8\nSource invalid", get("cmd=fr&source=x&target=3"));
        assertEquals("#Error: 3\nParameter 'cmd' has an invalid value 'zz'", get("cmd=zz"));
    }

    @Test
    public void geoTspStatesAndDebug() throws Exception {
        assertEquals("{\"boundaries\":[{\"id\":202,\"clazz\":-54,\"name\":\"Musterstadt\"}],\"poi\":{\"id\":20,\"clazz\":1,"
                + "\"name\":\"Tankstelle Mitte\",\"lat\":52.5052,\"lon\":13.4052}}", get("cmd=fg&pt=52.505,13.4051"));
        // Visits 0, 8, 2 and 6 and returns to 0.
        String tsp = get("cmd=ft&format=csv&tsp=0,8,2,6,0");
        assertTrue(tsp, tsp.startsWith("seq;id;") && tsp.split("\n").length > 5);
        // a class that is no solver is refused before it is set up
        assertTrue(get("cmd=ft&tsp=0,8,0&tsp.solver.class=" + Probe.class.getName()).startsWith("#Error: "));
        assertFalse(probeLoaded);
        // tspState is the URL-encoded JSON array ["0","8"], stored under the name s1 and returned
        // by cmd=rt as plain JSON.
        assertTrue(get("cmd=st&tspStateName=s1&tspState=%5B%220%22,%228%22%5D").startsWith("#s1 saved."));
        assertEquals("[\"0\",\"8\"]", get("cmd=rt&tspStateName=s1"));
        // split yields one piece more than there are matches, so the small box holds two features.
        assertEquals(3, get("cmd=fd&bounds=13.399,52.499,13.401,52.501").split("\"Feature\"").length);
    }

    @Test
    public void soapFindsRoutes() throws Exception {
        // routerId=0 in params selects the router; the same request is reused below with its
        // source and router replaced.
        String request = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + "<ns:findRoute xmlns:ns=\"soap.osm2po.de\"><source>0</source><target>8</target><params>routerId=0</params>"
                + "</ns:findRoute></S:Body></S:Envelope>";
        String answer = call("/ws", null, request);
        assertTrue(answer, answer.contains("<errorLevel>0</errorLevel><errorMessage>OK</errorMessage>"));
        // The WKT lists longitude before latitude.
        assertTrue(answer.contains("<name>Ostring</name>") && answer.contains("<wkt>LINESTRING(13.41 52.505,13.41 52.51)</wkt>"));
        // from a point on an edge, the route starts with the part of that edge
        assertTrue(call("/ws", null, request.replace("<source>0", "<source>52.5001,13.401").replace("routerId=0", "routerId=1"))
                .contains("<route><clazz>41</clazz><flags>7</flags><h>0.0090"));
        // An unknown router id gives error level 4 instead of a route.
        assertTrue(call("/ws", null, request.replace("routerId=0", "routerId=7"))
                .contains("<errorLevel>4</errorLevel><errorMessage>Router 7 not found</errorMessage>"));
    }
}
