/*
 * Runs the routing graph as an HTTP service. startService reads settings from Config, opens the
 * graph and builds a fixed-size thread pool. It then registers this object for the context path
 * and a SOAP endpoint under its "/ws" sub-path. Each request goes through handle, which answers
 * "init" itself, offers other commands to the ajax handlers in list order, and serves a static
 * file or the bundled page when no command is given. Handlers share the loaded graph and config,
 * so startService must run before any request.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.cm.osm2po.Config;
import de.cm.osm2po.Version;
import de.cm.osm2po.errors.LangEnum;
import de.cm.osm2po.errors.Osm2poErrorEnum;
import de.cm.osm2po.errors.Osm2poException;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.SingleTargetRouter;
import de.cm.osm2po.service.ajax.DebugHandler;
import de.cm.osm2po.service.ajax.GeoHandler;
import de.cm.osm2po.service.ajax.PositionHandler;
import de.cm.osm2po.service.ajax.RouteHandler;
import de.cm.osm2po.service.ajax.StateHandler;
import de.cm.osm2po.service.ajax.TspHandler;
import de.cm.osm2po.service.soap.Osm2poSoapService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.ws.Endpoint;

public class Osm2poService implements HttpHandler {

    // keep ref to public URL
    private String url;
    // keep ref
    private Config config;
    
    // graph
    private Graph graph;
    private Log log;
    // ref to internal sun HttpServer
    private HttpServer server;
    // this context e.g. "/osm2po"
    private String contextPath;
    // optional external web directory
    private File webDir;
    // max long term threads
    private int nLongTermThreads;
    
    // pool of working threads
    private ThreadPoolExecutor executer;
    
    // map mime types by file suffix
    private Map<String,String> mimeTypeMap;
    
    // handlers for processing ajax request
    private List<Osm2poServiceAjaxHandler> handlerList = new ArrayList<>();
    
    public String getUrl() {
        return url;
    }
    
    public Graph getGraph() {
        return graph;
    }   
    
    public Config getConfig() {
        return config;
    }   

    /**
     * - load graph (or exit)
     * - start sun HttpServer
     */
    public void startService(Config config) {
        
        // Any failure below is logged with a usage hint and rethrown as RuntimeException, so the
        // caller sees that the service did not start.
        try {
            
            this.config = config;
            this.log = config.getLog();
            
            /////////////////////////////////////////////////////////////////////
            // find ajax handlers to process ajax requests
            // in config: service.ajax.0.class=xy.Abc, service.ajax.1.class=xy.Def, ... 
            // key= incrementing numbers, naming implementations of Osm2poServiceAjaxHandler
            initAjaxHandler();
            
            /////////////////////////////////////////////////////////////////////
            // LOAD HIGH RES GRAPH
            File graphFile = config.findGraphFile();
            // Without a graph file the method returns quietly: no server is bound, url stays null,
            // and the handler list has already been filled.
            if (null==graphFile) {
                return; 
            }
            this.graph = openGraph(graphFile, config);
            
            ///////////////////////////////////////////////////////////////////////
            String strDomain = config.getProperty("service.domain", "localhost");
            String strPort = config.getProperty("service.port", "8888");
            int intPort = Integer.parseInt(strPort);
            
            ///////////////////////////////////////////////////////////////////////
            // mimeTypes
            this.mimeTypeMap = new HashMap<>();
            String mimeKeyPrefix = "service.mime";
            int mimeKeyPrefixLen = mimeKeyPrefix.length();
            // Config is iterated over its keys; each key beginning with "service.mime" maps the
            // rest of the key, taken as a file suffix, to its value.
            for (String key : config) {
                if (key.startsWith(mimeKeyPrefix)) {
                    String val = config.getProperty(key);
                    // With the 12-character prefix removed, "service.mime.css" becomes ".css",
                    // which httpResourceResponse later matches with endsWith.
                    key = key.substring(mimeKeyPrefixLen);
                    mimeTypeMap.put(key, val);
                }
            }
            
            /////////////////////////////////////////////////////////////////////
            // START SERVICE
            log.progress("Starting Services");
            String servName = this.getClass().getSimpleName();
            // The context path comes from the class's simple name, so here it is "/Osm2poService";
            // httpResourceResponse strips this prefix from request paths.
            this.contextPath = "/" + servName;
            // May be null, in which case every resource request gets the bundled page.
            this.webDir = Utils.findFileOrDir("osm2po-web", false);
            this.server = HttpServer.create();
            server.bind(new InetSocketAddress(strDomain, intPort), 0);
            
            // ThreadPool (scalable for some (long-term) requests) 
            this.nLongTermThreads = Integer.valueOf(config.getProperty("service.threads", "5"));
            // +1 thread for short-term requests
            int nShortTermThreads = 1;
            // With the default of 5 long-term threads this gives 6 pool threads, one of them kept
            // for short requests as measured by isLongTermThreadAvailable.
            int nThreads = nLongTermThreads + nShortTermThreads;
            // Core and maximum size are equal, so the pool never grows; the bounded queue holds at
            // most nThreads waiting exchanges, and the executor's default policy rejects tasks
            // beyond that.
            executer = new ThreadPoolExecutor(
                    nThreads, 
                    nThreads, 
                    0L, TimeUnit.SECONDS, 
                    new LinkedBlockingQueue<Runnable>(nThreads)); 
            
            server.setExecutor(executer);
            // Every path below the context path that no more specific context claims is passed to
            // handle.
            server.createContext(contextPath, this);
                
            // enable publishing SOAP-Web-Service
            System.setProperty("com.sun.xml.internal.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "true");
            // HttpServer picks the longest matching context, so requests under "/Osm2poService/ws"
            // go to the SOAP endpoint rather than to handle.
            HttpContext wsCtx = server.createContext(contextPath + "/ws");
            Endpoint endpoint = Endpoint.create(new Osm2poSoapService(this));
            endpoint.publish(wsCtx);
            
            server.start();
            
            this.url = "http://" + strDomain + ":" + intPort + "/" + servName;
            log.info("Services started. Waiting for requests at\n" + url);

        } catch (Throwable t) {
            log.info("USAGE EXAMPLE:\njava -jar osm2po.jar cmd=r path/to/graphFile.gph");
            throw new RuntimeException(t);
        }
    }
    
    /**
     * Stops the server, then the pool, then closes the graph; any error, including a call after
     * startService returned early, is logged rather than thrown.
     */
    public void stopService() {
        try {
            log.progress("Stopping Services");
            // A delay of 0 closes the listener and does not wait for running exchanges to finish.
            server.stop(0);
            server = null;
            // shutdown lets queued tasks finish but accepts no new ones and does not wait for
            // them.
            executer.shutdown();
            graph.close();
            log.info("Service stopped");
        } catch (Throwable t) {
            log.error(t);
        }
    }
    
    /**
     * Steps when requesting resource:
     * <ol>
     * <li>webDir != null</li>
     * <li>webDir/path-to-requested-resource exists</li>
     * <li>read from that file</li>
     * <li>else read from package-dir </li>
     * </ol>
     */
    private void httpResourceResponse(URI uri, HttpExchange httpX) throws Exception {
        
        // strip URI, map on os and append
        InputStream is = null;
        String mimeType = null;
        long size = 0;

        // Only a file that exists under webDir is served from disk; anything else falls through to
        // the bundled page below.
        if (webDir != null) {
            String path = uri.getPath();
            // Removes the context prefix, e.g. "/Osm2poService/js/map.js" becomes "/js/map.js",
            // which is then appended to webDir's absolute path.
            path = path.substring(contextPath.length());
            path = webDir.getAbsolutePath() + path;
            // The canonical-path test below turns away paths that resolve outside webDir, such as
            // ones containing "..". The added separator also keeps a sibling directory whose name
            // merely starts with webDir's name from matching.
            File extFile = new File(path);
            // only serve files located inside webDir
            if (extFile.isFile() && extFile.getCanonicalPath().startsWith(
                    webDir.getCanonicalPath() + File.separator)) {
                is = new FileInputStream(extFile);
                size = extFile.length();
                // The first configured suffix found while iterating the map that the path ends
                // with decides the content type.
                for (Map.Entry<String, String> entry : mimeTypeMap.entrySet()) {
                    if (path.endsWith(entry.getKey())) {
                        mimeType = entry.getValue();
                        break;
                    }
                }
            }
        }

        // Missing files and paths outside webDir get osm2po.html from this class's package, sent
        // as text/html.
        if (null == is) {
            is = getClass().getResourceAsStream("osm2po.html");
            mimeType = "text/html";
        }

        OutputStream os = httpX.getResponseBody();
        Headers headers = httpX.getResponseHeaders();

        // A file whose suffix has no configured type is sent as a download.
        if (null == mimeType) {
            headers.set("Content-Disposition", "attachment");
        } else {
            headers.set("Content-Type", mimeType);
        }

        // For the bundled page size is still 0, which makes HttpExchange use chunked encoding
        // instead of a fixed length.
        httpX.sendResponseHeaders(200, size);
        byte[] buf = new byte[2048];
        // Copies in 2048-byte blocks until read returns -1; closing the response body ends the
        // exchange.
        for (int n = is.read(buf); n != -1; n = is.read(buf)) {
            os.write(buf, 0, n);
        }
        os.close();
        is.close();
    }

    /**
     * Requests run on this same pool, so the caller's own thread counts as active: with 5
     * long-term threads, a long request is accepted while at most 5 threads, itself included, are
     * busy.
     */
    public final boolean isLongTermThreadAvailable() {
        int activeThreads = executer.getActiveCount();
        return (activeThreads <= nLongTermThreads);
    }
    
    /**
     * @return the |first| of the language code send by the browser 
     */
    private String resolveLanguage(HttpExchange hx) {
        // Starts empty, so a missing header or a parse failure yields "" after lowercasing.
        String lang = "";
        try {
            List<String> localeList = hx.getRequestHeaders().get("Accept-language");
            if (localeList != null && localeList.size() > 0) {
                // Only the first header value and its first comma entry count.
                // "de-DE,de;q=0.9,en;q=0.8" gives "de-DE", a quality suffix such as "en;q=0.8" is
                // cut to "en", and the region part is then dropped.
                lang = localeList.get(0).split(",")[0];
                int q = lang.indexOf(";q=");
                if (q>=0) {
                    lang = lang.substring(0, q);
                }
                lang = lang.split("-")[0]; // de-DE becomes de
            }
        } catch (Exception e) {
            log.warn("Browser did not send Accept-language-Header");
        }
        return lang.toLowerCase().trim();
    }
    
    /**
     * Interface requirement
     */
    @Override
    public void handle(HttpExchange htx) throws IOException {
        
        // Resolved up front so that errors anywhere below can be reported in the browser's
        // language.
        String i18n = resolveLanguage(htx);
        
        URI uri = htx.getRequestURI();
        
        String query = uri.getQuery();
        // A POST body is read to the end and only logged; commands are always taken from the URL
        // query.
        if ("POST".equals(htx.getRequestMethod())) {
            byte[] buf = new byte[1024];
            InputStream is = htx.getRequestBody();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len = is.read(buf);
            while (len >= 0) {
                baos.write(buf, 0, len);
                len = is.read(buf);
            }
            log.debug("HTTP-POST not yet implemented:\nPOST: " + new String(baos.toByteArray()));
        }

        Properties request;
        // Without a query, cmd is "" and the request ends up as a resource request.
        if (null == query) {
            request = new Properties();
        } else {
            log.data(query);
            String[] strParams = query.split("&");
            request = Utils.readArgsIntoProps(strParams);
        }

        String cmd = request.getProperty("cmd", "");
        
        byte[] response = null;
        
        try {
            
            // "init" is answered here, never by a handler, and reads the graph's bounds, so it
            // needs a loaded graph.
            if ("init".equals(cmd)) {
                // build a small JSON object string which describes available routers and made pois, clazzes
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                init2Json(baos, config, graph.getMinLat(), graph.getMinLon(), graph.getMaxLat(), graph.getMaxLon());
                response = baos.toByteArray();
            } else {
                // target available handlers
                boolean busy = false;
                // Configured handlers come first in the list, so they can take a command before a
                // built-in one; the first non-null answer wins.
                for (Osm2poServiceAjaxHandler handler : handlerList) {
                    // A long-term handler is skipped while no long-term thread is free; the
                    // request fails as too busy only if no later handler answers either.
                    if (handler.isLongTermResponse() && !isLongTermThreadAvailable()) {
                        busy = true; // a later short-term handler may still answer
                        continue;
                    }
                    response = handler.handle(cmd, config, graph, request);
                    if (null != response) {
                        break;
                    }
                }
                if (null == response && busy) {
                    throw new Osm2poException(Osm2poErrorEnum.ERR_TOO_MANY_REQUESTS);
                }
            }
            
            // With no answer, a named command is reported as invalid, while an empty one means a
            // page or file request.
            if (null == response) {
                if (!"".equals(cmd)) {
                    throw new Osm2poException(Osm2poErrorEnum.ERR_PARAMETER_INVALID, "cmd", cmd);
                }
                // This writes its own response, so response stays null and the sending block at
                // the end does nothing.
                httpResourceResponse(uri, htx);
            }
            
        } catch (Throwable t) {
            
            // Every failure, including too-busy and invalid-command errors, is wrapped in an
            // Osm2poException and answered as plain text "#Error: number" plus a localized
            // message, still with status 200.
            Osm2poException e = new Osm2poException(t);
            LangEnum lang = LangEnum.findByCode(i18n);
            response = ("#Error: " + e.getNumber() + "\n" + e.getLocalizedMessage(lang)).getBytes(StandardCharsets.UTF_8);
            // Only unexpected exceptions are logged as fatal; known errors are just reported to
            // the client.
            if (Osm2poErrorEnum.ERR_UNEXPECTED_EXCEPTION == e.getError()) {
                log.fatal(e.getCause());
            }
        }
        
        // A failure while writing can no longer reach the client and is only logged.
        if (null!=response) {
            try {
                log.data("Response Length: " + Utils.DF(response.length));
                Headers headers = htx.getResponseHeaders();
                headers.set("Content-Type", "text/plain; charset=utf-8");
                htx.sendResponseHeaders(200, response.length);
                OutputStream body = htx.getResponseBody();
                body.write(response);
                body.flush();
                body.close();
            } catch (Throwable wtf) {
                log.fatal(wtf);
            }
        }
        
    }

    /**
     * Services processing ajax requests
     */
    private void initAjaxHandler() {
        // load a list of configured AJAX-Handlers
        // always in the same order by key index
        for (int i = 0; i <= 127; i++) {
            // Keys service.ajax.0.class through service.ajax.127.class are checked in index order;
            // gaps are allowed, and higher indexes are never read.
            String key = "service.ajax." + i + ".class";
            String val = config.getProperty(key);
            if (val != null) {
                try {
                    // newInstance needs an accessible no-argument constructor; a class that fails
                    // to load, construct or cast is logged and skipped.
                    Class<?> clazz = config.loadClass(val);
                    Object obj = clazz.newInstance();
                    handlerList.add((Osm2poServiceAjaxHandler) obj);
                } catch (Exception e) {
                    log.error("Could not load service handler: " + val);
                }
            }
        }
        // embedded default handlers 
        handlerList.add(new PositionHandler());
        handlerList.add(new GeoHandler());
        handlerList.add(new RouteHandler());
        handlerList.add(new TspHandler());
        handlerList.add(new DebugHandler());
        handlerList.add(new StateHandler());
        
    }

    /**
     * Loads a graph from a file (e.g my.graphfile.gph) 
     */
    private static Graph openGraph(File graphFile, Config cfg) {

        // Starts with bit 1 set and ORs in one flag per enabled graph.support property;
        // Boolean.valueOf means only "true", in any letter case, enables it.
        int graphSupports = 1;

        if (Boolean.valueOf(cfg.getProperty("graph.support.inmemory", "false"))) {
            graphSupports |= 4;
        }

        if (Boolean.valueOf(cfg.getProperty("graph.support.edgeflags", "false"))) {
            graphSupports |= 2;
        }

        if (Boolean.valueOf(cfg.getProperty("graph.support.reverse", "false"))) {
            graphSupports |= 8;
        }

        if (Boolean.valueOf(cfg.getProperty("graph.support.raster", "false"))) {
            // "raster" sets both of the bits that "raster.e" and "raster.v" set on their own.
            graphSupports |= 0x30;
        }

        if (Boolean.valueOf(cfg.getProperty("graph.support.raster.e", "false"))) {
            graphSupports |= 0x10;
        }

        if (Boolean.valueOf(cfg.getProperty("graph.support.raster.v", "false"))) {
            graphSupports |= 0x20;
        }

        if (Boolean.valueOf(cfg.getProperty("graph.support.barriers", "false"))) {
            graphSupports |= Graph.SUPPORT_BARRIERS;
        }

        if (Boolean.valueOf(cfg.getProperty("graph.support.extensions", "false"))) {
            graphSupports |= Graph.SUPPORT_EXTENSIONS;
        }

        // The combined mask goes to the Graph constructor together with all config properties.
        return new Graph(graphFile, cfg.getLog(), graphSupports, false, cfg.getProps());
    }
    
    /**
     * Writes a small JSON object string which describes available routers and made pois, used by embedded initial html-doc
     */
    private void init2Json(OutputStream os, Config config, float lat1, float lon1, float lat2, float lon2) throws Exception {

        // render pois
        List<Map.Entry<Byte,String>> ndClazzList = new ArrayList<>(config.getNodeClazzes().entrySet());   
        // Sorting by key gives a fixed output order whatever order the config map returns.
        Collections.sort(ndClazzList, new Comparator<Map.Entry<Byte,String>>(){
            @Override
            public int compare(Map.Entry<Byte, String> o1, Map.Entry<Byte, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        String poiClazzes = "[";
        for (Map.Entry<Byte,String> entry : ndClazzList) {
            if (poiClazzes.length() > 1) {
                poiClazzes += ",";
            }
            // Each entry becomes an object, e.g. key 3 named "fuel" gives
            // {"clazz":3,"name":"fuel"}; the length check puts a comma before every entry but the
            // first.
            poiClazzes += "{\"clazz\":" + entry.getKey() + ",\"name\":\"" + entry.getValue() + "\"}";
        }
        poiClazzes += "]";
        
        // render routers
        List<Map.Entry<Integer,Class<? extends SingleTargetRouter>>> routerClassList = new ArrayList<>(config.getRouterClasses().entrySet());
        Collections.sort(routerClassList, new Comparator<Map.Entry<Integer,Class<? extends SingleTargetRouter>>>() {
            @Override
            public int compare(Map.Entry<Integer, Class<? extends SingleTargetRouter>> o1, Map.Entry<Integer, Class<? extends SingleTargetRouter>> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        String routers = "[";
        for (Map.Entry<Integer,Class<? extends SingleTargetRouter>> entry : routerClassList) {
            if (routers.length() > 1) {
                routers += ",";
            }
            routers += "{\"id\":" + entry.getKey() + ",\"name\":\"" + entry.getValue().getSimpleName() + "\"}";
        }
        routers += "]";
        
        // The result is a script assignment rather than bare JSON, e.g.
        // initObj={"version":"...","bounds":[minLat,minLon,maxLat,maxLon],"routers":[...],"poiClazzes":[...]}.
        String json
                = "initObj={\"version\":\"" + Version.getVersion() + "\","
                + "\"bounds\":[" + lat1 + "," + lon1 + "," + lat2 + "," + lon2 + "],"
                + "\"routers\":" + routers + ","
                + "\"poiClazzes\":" + poiClazzes + ""
                + "}";
        
        os.write(json.getBytes(StandardCharsets.UTF_8));

    }    

}
