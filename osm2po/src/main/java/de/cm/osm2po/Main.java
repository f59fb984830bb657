/*
 * Builds a Config from the command line and runs the steps named by the letters of cmd=. The steps
 * always run in the order tile, join, graph, post-process, batch route and serve, whatever the
 * order of the letters. Each step reads or writes files in the work dir, so a later letter relies
 * on an earlier one having run, in this run or a previous one. An IllegalArgumentException prints
 * its message and the usage; any other exception is logged as fatal. In both cases the process
 * exits with status 1.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.Joiner;
import de.cm.osm2po.converter.Processor;
import de.cm.osm2po.converter.Tiler;
import de.cm.osm2po.converter.parser.OsmParser;
import de.cm.osm2po.converter.parser.OsmXmlParser;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.routing.BatchRouter;
import de.cm.osm2po.service.Osm2poService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Command line start: java -jar osm2po.jar cmd=LETTERS [key=value ...] [files]
 */
public class Main {

    /**
     * The accepted letters, turned into a character class for the check of cmd.
     */
    private static final String LETTERS = "tjgpbr";

    private static final Pattern POSTP_KEY = Pattern.compile("postp\\.(\\d+)\\.class");

    private static final String USAGE = "USAGE: java -jar osm2po.jar cmd=LETTERS [key=value ...] [files]\n"
            + "  t  tile an OSM file, e.g. cmd=t prefix=xy map.osm\n"
            + "  j  join the tiled ways with their nodes and relations\n"
            + "  g  build the graph file PREFIX_2po.gph\n"
            + "  p  run the post-processors postp.N.class in the order of N\n"
            + "  b  batch routing of the lines route,sourceId,targetId[,diffId] of a .csv file\n"
            + "  r  start the route service, e.g. cmd=r path/to/graphFile.gph";

    public static void main(String[] args) {
        Config config = new Config(args);
        Log log = config.getLog();
        String cmd = config.getProperty("cmd", "");
        // "tgx" fails because x is not listed; a repeated letter such as "tt" passes, but the step
        // still runs once because only contains is checked.
        if (cmd.isEmpty() || !cmd.matches("[" + LETTERS + "]+")) {
            System.err.println("Unknown cmd '" + cmd + "'\n" + USAGE);
            System.exit(1);
        }
        try {
            // Each check is independent, so cmd=gt still tiles before it builds the graph.
            if (cmd.contains("t")) {
                tile(config);
            }
            if (cmd.contains("j")) {
                process(new Joiner(), config);
            }
            if (cmd.contains("g")) {
                process(new GraphBuilder(), config);
            }
            if (cmd.contains("p")) {
                postProcess(config);
            }
            if (cmd.contains("b")) {
                process(new BatchRouter(), config);
            }
            if (cmd.contains("r")) {
                Osm2poService service = new Osm2poService();
                service.startService(config);
                // Only when getUrl is non-null after startService does a shutdown hook stop the
                // service on JVM exit.
                if (service.getUrl() != null) {
                    Runtime.getRuntime().addShutdownHook(new Thread(service::stopService));
                }
            }
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage() + "\n" + USAGE);
            System.exit(1);
        } catch (Exception e) {
            log.fatal(e);
            System.exit(1);
        }
    }

    private static void process(Processor processor, Config config) {
        processor.init(config);
        processor.run();
        processor.close();
    }

    private static void postProcess(Config config) throws Exception {
        // The TreeMap orders post-processors numerically, so postp.2 runs before postp.10; each
        // gets its N as the second argument of run.
        Map<Integer, String> classes = new TreeMap<>();
        for (String key : config) {
            Matcher m = POSTP_KEY.matcher(key);
            if (m.matches()) {
                classes.put(Integer.valueOf(m.group(1)), config.getProperty(key));
            }
        }
        for (Map.Entry<Integer, String> entry : classes.entrySet()) {
            config.getLog().info("Running " + Config.POSTP(entry.getKey()) + " " + entry.getValue());
            // Needs a no-argument constructor; a class that is not a PostProcessor fails the cast
            // with ClassCastException.
            PostProcessor postProcessor = (PostProcessor) config.loadClass(entry.getValue()).getDeclaredConstructor().newInstance();
            postProcessor.run(config, entry.getKey());
        }
    }

    private static void tile(Config config) throws Exception {
        String parserClass = config.getProperty("parser.class");
        InputStream in = null;
        // Only the first file is read. With no file, a parser.class must be set, and in stays null
        // for it, as OsmParser allows.
        if (!config.getFiles().isEmpty()) {
            File file = config.getFiles().get(0);
            if (!file.isFile()) {
                throw new IllegalArgumentException("File not found: " + file);
            }
            in = new FileInputStream(file);
        } else if (null == parserClass) {
            throw new IllegalArgumentException("No OSM file given");
        }
        OsmParser parser = (OsmParser) config.loadClass(null == parserClass ? OsmXmlParser.class.getName() : parserClass)
                .getDeclaredConstructor().newInstance();
        // The Tiler is opened before the parser because the parser hands every element to it, and
        // it is closed only after the parser.
        Tiler tiler = new Tiler();
        tiler.open(config);
        parser.open(in, tiler, config);
        parser.parse();
        parser.close();
        tiler.close();
    }
}
