/*
 * Holds a fixed version string for getVersion; the private constructor blocks instances.
 */
package de.cm.osm2po;

public final class Version {

    private static final String VERSION = "1.0.0";

    private Version() {
    }

    public static String getVersion() {
        return VERSION;
    }
}
