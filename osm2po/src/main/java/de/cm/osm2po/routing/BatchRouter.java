/*
 * Runs a batch of point-to-point routes read from a CSV file against one graph, and prints each
 * path found to standard output as a feature collection. init must run first: it resolves the
 * graph file, batch file and override directory, parses the override file-name template,
 * instantiates the configured router, and opens the graph with a costs overrider on top. Each data
 * line yields one path. A line's optional diff id selects a binary cost file that is applied to
 * the graph before routing and undone when the diff id changes. close releases the overrider and
 * then the graph.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.Processor;
import de.cm.osm2po.logging.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Supported syntax in batch file
 *
 * # some comment line
 * route,source-vertex-id,target-vertex-id[,diff-id]
 */
public class BatchRouter implements Processor, Iterable<int[]> {

    /**
     * Appended to the config prefix to form the default batch file name when no .csv file is
     * given.
     */
    public static final String
            FILE_SUFFIX = "_2po_bat.csv";

    private Log log;

    private File graphFile,
            batchFile;

    private Graph graph;

    private GraphCostsOverrider graphCostsOverrider;

    private File overrideDir;

    private SingleTargetRouter router;

    private Properties routerParams;

    private String overrideFileName;

    /**
     * Formats diff ids for the file-name template and also numbers the routes printed by run.
     */
    private NumberFormat overrideFormat;

    @Override
    public void init(Config config) {
        this.log = config.getLog();
        this.routerParams = config.getProps();

        initFilesAndDirs(config);
        initOverrideFileNameTemplate(config);
        initRouter(config);

        graph = new Graph(graphFile, log, 7, false, config.getProps());

        graphCostsOverrider = new GraphCostsOverrider(graph, true, log);
    }

    @Override
    public Iterator<int[]> iterator() {
        return new BatchRouterIterator();
    }

    @Override
    public void run() {
        int i = 0;

        // Null paths are skipped without using up a number, so the counter counts printed routes
        // only; with the default template the first one is labelled "# [0001]".
        for (int path[] : this) {
            if (path != null) {
                System.out.print("# [" + overrideFormat.format(++i) + "]");
                try {
                    System.out.println();
                    // A failure while writing one path is printed inline, and the batch carries on
                    // with the next line.
                    RoutingResultWriter.writePathAsFeatureCollection(System.out, graph, path);
                } catch (Exception e) {
                    System.out.println(" ERROR : " + e.getMessage());
                }
            }
        }
    }

    private void initRouter(Config config) {
        int routerClazzId = 0;
        try {
            // The id indexes the configured router classes, with entry 0 as the default. A
            // non-numeric id, an id out of range and a router that cannot be instantiated all end
            // in the same exception.
            routerClazzId = Integer.valueOf(config.getProperty("batch.router.id", "0"));
            router = config.getRouterClasses().get(routerClazzId).newInstance();
            router.setLog(config.getLog());
            log.debug("Using " + router.getClass().getName());
        } catch (Exception e) {
            throw new RuntimeException("Unknown Router Id " + routerClazzId);
        }
    }

    private void initOverrideFileNameTemplate(Config config) {
        // Example: "net_#0000.gpd" gives left "net_" (all before the '#'), zeros "0000" and right
        // ".gpd". The name becomes "net_#.gpd" and the format "#0000".
        overrideFileName = config.getProperty("batch.override.pattern", config.getPrefix() + "_#0000.gpd");
        log.debug("OverrideFileNamePattern is " + overrideFileName);

        // test for valid template format like "prefix_#0000.gpd"
        Pattern pattern = Pattern.compile("([^#]*(?=#)|[\\w]*)\\#*(0*)(.*)");
        Matcher matcher = pattern.matcher(overrideFileName);

        if (!matcher.matches()) {
            throw new RuntimeException("Wrong template format : " + overrideFileName);
        } else {
            String left = matcher.group(1);
            String zeros = matcher.group(2);
            String right = matcher.group(3);
            overrideFileName = left + "#" + right;
            // The zeros set the minimum digit count: with "#0000", 7 becomes "0007" and 12345
            // stays "12345".
            overrideFormat = new DecimalFormat("#" + zeros);
        }
    }

    private void initFilesAndDirs(Config config) {
        graphFile = config.findGraphFile();
        if (null == graphFile) {
            throw new RuntimeException("No Graph File set");
        }

        // The first file ending in .csv, in any letter case, becomes the batch file; later ones
        // are ignored.
        for (File file : config.getFiles()) {
            if (null == batchFile && file.getName().toLowerCase().endsWith(".csv")) {
                batchFile = file;
            }
        }

        // Without a .csv argument, the default file <workDir>/<prefix>_2po_bat.csv must already
        // exist.
        if (null == batchFile) {
            @SuppressWarnings("SpellCheckingInspection")
            File file = new File(config.getWorkDir(), config.getPrefix() + FILE_SUFFIX);
            if (!file.exists()) {
                throw new RuntimeException("No Batch File set. Expected default is\n" + file.getAbsolutePath());
            } else {
                batchFile = file;
            }
        }


        // By default the override directory sits next to the batch file as <prefix>_2po_diff.
        overrideDir = new File(config.getProperty("batch.override.dir", batchFile.getParent() + "/" + config.getPrefix() + "_2po_diff"));
        overrideDir.mkdirs();
        // mkdirs returns false when the directory already exists, so success is checked with
        // exists instead.
        if (!overrideDir.exists()) {
            throw new RuntimeException("Override-Directory does not exist!\n" +
                    overrideDir.getAbsolutePath());
        }

        log.debug("GraphFile is " + graphFile.getAbsolutePath() + "\n" +
                "BatchFile is " + batchFile.getAbsolutePath() + "\n" +
                "OverrideDir is " + overrideDir.getAbsolutePath());
    }

    @Override
    public void close() {
        graphCostsOverrider.close();
        graph.close();
    }


    private class BatchRouterIterator implements Iterator<int[]> {

        /**
         * Look-ahead buffer holding the next data line not yet consumed, or null once the file is
         * exhausted.
         */
        private String csvLine;

        /**
         * Diff id whose costs are currently applied to the graph; 0 means the original costs.
         */
        private int lastDiffId;

        private BufferedReader reader;

        private void nextLine() {
            try {
                // Once csvLine is null the end has been reached, and it stays null. Lines starting
                // with "#" and blank lines are skipped.
                if (null == csvLine) {
                    return;
                }
                csvLine = reader.readLine();
                while (csvLine != null && (csvLine.startsWith("#") || csvLine.trim().isEmpty())) {
                    csvLine = reader.readLine();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        {
            try {
                lastDiffId = 0;
                reader = new BufferedReader(new FileReader(batchFile));
                // Seeding the buffer with "#" keeps nextLine from treating the iterator as
                // finished, so it reads the first data line past any comments.
                csvLine = "#";
                nextLine();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean hasNext() {
            // The reader is closed as soon as the end is seen, so a for-each loop releases the
            // file without a separate call.
            boolean hasNext = csvLine != null;
            try {
                if (!hasNext) {
                    reader.close();
                }
            } catch (Exception e) {
                log.error(e);
            }
            return hasNext;
        }

        @Override
        public int[] next() {
            log.info("Processing " + csvLine);

            // The fields are a leading keyword in args[0], which is not checked, then the source
            // id, the target id and an optional diff id. A line with fewer than three fields
            // raises an array index exception.
            String[] args = csvLine.split(",");
            // Advancing before parsing means a malformed line is already consumed when the
            // exception leaves next.
            nextLine();

            int sourceId = Integer.parseInt(args[1].trim());
            int targetId = Integer.parseInt(args[2].trim());
            int diffId = args.length > 3 ? Integer.parseInt(args[3].trim()) : 0;

            // Costs are swapped only when the diff id changes, so consecutive lines with the same
            // id share one load. For diff ids 0, 5, 5, 7, 0 the steps are: nothing, apply 5,
            // nothing, reset then apply 7, reset.
            if (diffId != lastDiffId) {
                if (lastDiffId != 0) {
                    log.debug("Restoring original costs");
                    graphCostsOverrider.resetToOriginalCosts();
                }
                if (diffId != 0) {
                    // example with "#0000": diffId 417 -> "0417"
                    String formattedDiffId = overrideFormat.format(diffId);

                    String fileName = overrideFileName.replace("#", formattedDiffId);
                    File diffFile = new File(overrideDir, fileName);

                    if (!diffFile.exists()) {
                        throw new RuntimeException("\nFile not found!\n" + diffFile.getAbsolutePath());
                    } else {
                        log.debug("Overriding costs from\n" + diffFile.getAbsolutePath());
                        graphCostsOverrider.overrideCostsFromPgBinary(diffFile);
                    }
                }
                lastDiffId = diffId;
            }

            // The router is reset before every search, and Float.MAX_VALUE is passed as the cost
            // limit argument.
            router.reset();
            return router.findPath(graph, sourceId, targetId, Float.MAX_VALUE, routerParams);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove() is not supported");
        }
    }

}
