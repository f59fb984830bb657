package de.cm.osm2po.misc;

import de.cm.osm2po.Config;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public final class Utils {

    private Utils() {
    }

    /**
     * Formats a number with grouping and at most two decimals, e.g. 1,234.5.
     */
    public static String DF(double d) {
        return new DecimalFormat("#,##0.##").format(d);
    }

    /**
     * @return s with the characters that XML reserves escaped
     */
    public static String stringToXmlUTF8(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * @return a connection to the database of the config keys db.url, db.user, db.password
     */
    public static Connection openDbConnection(Config config) throws SQLException {
        return DriverManager.getConnection(config.getProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/test"),
                config.getProperty("db.user", "postgres"), config.getProperty("db.password", ""));
    }

    /**
     * @return d rounded to 5 decimals
     */
    public static double roundE5(double d) {
        return Math.round(d * 1e5) / 1e5;
    }

    public static String DF(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Looks for name in the current dir, then in the dir of the jar.
     * @return the file (isFile) or dir (else), null if not found
     */
    public static File findFileOrDir(String name, boolean isFile) {
        for (File dir : new File[] {new File("."), getJarDir()}) {
            File f = new File(dir, name);
            if (isFile ? f.isFile() : f.isDirectory()) {
                return f;
            }
        }
        return null;
    }

    /**
     * @return the memory in use, e.g. "123M"
     */
    public static String MB() {
        Runtime rt = Runtime.getRuntime();
        return ((rt.totalMemory() - rt.freeMemory()) >> 20) + "M";
    }

    /**
     * @return a new empty file in dir, deleted when the program ends
     */
    public static File createTmpFile(File dir) {
        try {
            File file = File.createTempFile("tmp", ".2po", dir);
            file.deleteOnExit();
            return file;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads items "key=value"; items without '=' are left out.
     */
    public static Properties readArgsIntoProps(String[] args) {
        Properties props = new Properties();
        for (String arg : args) {
            int i = arg.indexOf('=');
            if (i > 0) {
                props.setProperty(arg.substring(0, i).trim(), arg.substring(i + 1).trim());
            }
        }
        return props;
    }

    /**
     * @return the dir of the running jar, or of the classes dir when run from there
     */
    public static File getJarDir() {
        try {
            File f = new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return f.getParentFile();
        } catch (Exception e) {
            return new File(".");
        }
    }
}
