/*
 * Splits the arguments into key=value overrides and file paths, loads the config file into a Props
 * and lays the overrides over it. It then derives the log level, the prefix and the work dir,
 * creating the work dir if needed. The processors read their settings through getProperty and load
 * configured classes through loadClass. The Var types are registered once, in a static block, when
 * the class is first initialized.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.tiler.DefaultNodeTagResolver;
import de.cm.osm2po.converter.tiler.DefaultRelationTagResolver;
import de.cm.osm2po.converter.tiler.DefaultWayTagResolver;
import de.cm.osm2po.converter.tiler.PoiNodeTagResolver;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.SingleTargetRouter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The settings of a run: the config file (osm2po.config, or the one named by config=FILE),
 * overridden by the key=value arguments of the command line. All other arguments are files.
 */
public class Config implements Iterable<String> {

    /**
     * The project's Var types, registered with the id of their position + 1. Append only, never
     * reorder: the ids are written into files.
     */
    private static final String[] VAR_TYPES = {
            "model.OsmNode", "model.OsmWay", "model.OsmRelation", "model.QuadPix", "model.Way",
            "routing.BndExtension", "routing.PoiExtension"};

    static {
        // Runs on first initialization of Config, so the type ids are registered before any
        // constructor runs.
        registerVarTypes();
    }

    /** Graph calls this too, so that a library caller loads extensions without a Config. */
    public static void registerVarTypes() {
        for (int i = 0; i < VAR_TYPES.length; i++) {
            // Ids start at 1, so model.OsmNode gets 1, model.OsmWay 2 and routing.PoiExtension 7;
            // the byte cast keeps ids positive only while the table has at most 127 entries.
            VarTypeDesk.registerType((byte) (i + 1), "de.cm.osm2po." + VAR_TYPES[i], Config.class.getClassLoader());
        }
    }

    /**
     * Matches whole keys such as router.3.class and captures the number, here 3.
     */
    private static final Pattern ROUTER_KEY = Pattern.compile("router\\.(\\d+)\\.class");

    private final Props props = new Props();
    private final List<File> files = new ArrayList<>();
    private final Log log = new Log();
    private final String prefix;
    private final File workDir;

    public Config(String[] args) {
        List<String> keyVals = new ArrayList<>();
        for (String arg : args) {
            // An argument counts as key=value only if '=' comes after its first character, so "=x"
            // and plain paths are taken as files.
            if (arg.indexOf('=') > 0) {
                keyVals.add(arg);
            } else {
                files.add(new File(arg));
            }
        }
        Props overrides = new Props();
        overrides.putAll(Utils.readArgsIntoProps(keyVals.toArray(new String[0])));

        // The overrides are consulted before the file is loaded, because config= decides which
        // file to load.
        File configFile = new File(overrides.getProperty("config", "osm2po.config"));
        // The jar dir fallback applies only without config=; a named file that is missing just
        // logs the warning below.
        if (!configFile.exists() && null == overrides.getProperty("config")) {
            configFile = new File(Utils.getJarDir(), "osm2po.config");
        }
        if (configFile.exists()) {
            try (InputStream is = new FileInputStream(configFile)) {
                props.load(is);
            } catch (Exception e) {
                throw new RuntimeException("Can not read " + configFile, e);
            }
        } else {
            log.warn("Config file " + configFile + " not found, using defaults");
        }
        // Overrides are applied after loading, so a command line key wins, e.g. workDir=/tmp/x
        // replaces the file's workDir.
        props.putAll(overrides);

        // Read after the merge, so log.level can come from either source; a non-numeric value
        // makes the constructor throw NumberFormatException.
        log.setLevel(Integer.parseInt(getProperty("log.level", "" + Log.LEVEL_INFO)));
        prefix = getProperty("prefix", "osm");
        // Without workDir, the work dir is a directory named like the prefix, e.g. "osm" under the
        // current dir.
        workDir = new File(getProperty("workDir", prefix));
        workDir.mkdirs();
    }

    /**
     * @return the key prefix of post-processor #index
     */
    public static String POSTP(int index) {
        // POSTP(2) gives "postp.2", the stem of the key postp.2.class that Main reads.
        return "postp." + index;
    }

    @Override
    public Iterator<String> iterator() {
        return props.iterator();
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    public Props getProps() {
        return props;
    }

    public Log getLog() {
        return log;
    }

    public String getPrefix() {
        return prefix;
    }

    public File getWorkDir() {
        return workDir;
    }

    public List<File> getFiles() {
        return files;
    }

    /**
     * @return the first .gph file among the files given, else the work dir's PREFIX_2po.gph;
     *         null, with an error logged, if there is none
     */
    public File findGraphFile() {
        File graphFile = GraphBuilder.graphFileOf(this);
        for (File file : files) {
            if (file.getName().endsWith(".gph")) {
                graphFile = file;
                break;
            }
        }
        // isFile also fails for a directory of that name, which is reported as not found.
        if (!graphFile.isFile()) {
            log.error("Graph file " + graphFile + " not found");
            return null;
        }
        return graphFile;
    }

    /**
     * @return the router classes of the keys router.N.class by N
     */
    public Map<Integer, Class<? extends SingleTargetRouter>> getRouterClasses() throws ClassNotFoundException {
        // A TreeMap keyed by Integer orders routers numerically, so router.10 comes after
        // router.2.
        Map<Integer, Class<? extends SingleTargetRouter>> routers = new TreeMap<>();
        for (String key : props) {
            Matcher m = ROUTER_KEY.matcher(key);
            if (m.matches()) {
                // loadClass trims the value; a class that is not a SingleTargetRouter makes
                // asSubclass throw ClassCastException.
                routers.put(Integer.valueOf(m.group(1)), loadClass(getProperty(key)).asSubclass(SingleTargetRouter.class));
            }
        }
        return routers;
    }

    /**
     * @return the POI clazzes of the keys ntr.poi.clazz.N, each named by its tags
     */
    public Map<Byte, String> getNodeClazzes() {
        Map<Byte, String> clazzes = new TreeMap<>();
        for (String key : props) {
            if (key.startsWith(PoiNodeTagResolver.PROP_PREFIX_CLAZZ)) {
                // The suffix is parsed as an int and narrowed to a byte, so a suffix of 300
                // becomes 44; a non-numeric suffix throws NumberFormatException.
                clazzes.put(Integer.valueOf(key.substring(PoiNodeTagResolver.PROP_PREFIX_CLAZZ.length())).byteValue(),
                        getProperty(key));
            }
        }
        return clazzes;
    }

    public Class<?> loadClass(String className) throws ClassNotFoundException {
        // With false, the class is not initialized until first use; trim tolerates spaces around
        // values taken from the config file.
        return Class.forName(className.trim(), false, Config.class.getClassLoader());
    }

    public Class<?> getNodeTagResolverClass() throws ClassNotFoundException {
        return loadClass(getProperty("ntr.class", DefaultNodeTagResolver.class.getName()));
    }

    public Class<?> getWayTagResolverClass() throws ClassNotFoundException {
        return loadClass(getProperty("wtr.class", DefaultWayTagResolver.class.getName()));
    }

    public Class<?> getRelationTagResolverClass() throws ClassNotFoundException {
        return loadClass(getProperty("rtr.class", DefaultRelationTagResolver.class.getName()));
    }

    public boolean isPreFilterDisabled() {
        // parseBoolean is true only for "true" in any case, so an absent key gives false.
        return Boolean.parseBoolean(getProperty("disablePreFilter"));
    }

    public boolean isLevelRefIdsExtracted() {
        return Boolean.parseBoolean(getProperty("extractLevelRefIds"));
    }
}
