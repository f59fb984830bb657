/*
 * Accepts a way only if it is not marked invalid and, when configured, its clazz is in a
 * configured set and its flags share at least one bit with a configured mask. The open method
 * reads both properties once, optionally under a prefix, and turns the clazz list into a 256-slot
 * lookup table. The validate method only reads that state, so open must run first. Subclasses call
 * super.validate to reuse this test before doing their own work.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Way;

public class ClazzJoinFilter implements JoinFilter {

    /**
     * The open method rewrites these keys in place when given a prefix; for example, prefix "a"
     * turns this key into "a.joinFilter.clazzes".
     */
    private String PROP_CLAZZES = "joinFilter.clazzes";
    private String PROP_FLAGS = "joinFilter.flags";

    /**
     * Stays null when no clazz property is set, and then every clazz passes. Each slot is indexed
     * by clazz plus 0x80, which maps -128..127 onto 0..255.
     */
    private boolean[] clazzes = null;
    /**
     * Stays null when no flags property is set, and then the flag test is skipped.
     */
    private Integer flags = null;

    @Override
    public void open(Config config, String prefix) {
        Log log = config.getLog();
        log.debug("Opening " + this.getClass().getSimpleName());
        if (prefix != null) {
            PROP_CLAZZES = prefix + "." + PROP_CLAZZES;
            PROP_FLAGS = prefix + "." + PROP_FLAGS;
        }

        String strFlags = config.getProperty(PROP_FLAGS);
        String strClazzes = config.getProperty(PROP_CLAZZES);

        if (strFlags != null) {
            // Integer.valueOf throws NumberFormatException on text that is not a number.
            flags = Integer.valueOf(strFlags.trim());
        }

        if (strClazzes != null) {
            clazzes = new boolean[256];
            String[] clazzItems = strClazzes.split(",");
            for (String strClazz : clazzItems) {
                // Each comma item is either a single clazz or an inclusive "from-to" range, so
                // "3-5" sets 3, 4 and 5. Only a minus after a digit separates, so "-3--1" sets -3 to -1.
                String[] strClazzesRange = strClazz.split("(?<=\\d)\\s*-");
                int clazzFrom = Integer.parseInt(strClazzesRange[0].trim());
                int clazzTo = clazzFrom;
                if (strClazzesRange.length > 1) {
                    clazzTo = Integer.parseInt(strClazzesRange[1].trim());
                }
                for (int clazz=clazzFrom; clazz <= clazzTo; clazz++) {
                    // For example, clazz -3 goes to slot 125 and clazz 11 to slot 139. Only
                    // clazzes from -128 to 127 fit the 256 slots.
                    int index = clazz + 0x80;
                    clazzes[index] = true;
                }
            }
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void tiledInto(int tileId, boolean written) { }

    @Override
    public boolean validate(Way way) {

        boolean valid = ! way.isInvalid();

        if (clazzes != null) {
            // Slots not set in open stay false, so clazzes outside the list reject the way.
            valid &= clazzes[way.getClazz() + 0x80];
        }

        if (flags != null) {
            // For example, with flags 6, a way with flags 4 passes (6 & 4 = 4), but a way with
            // flags 1 is rejected.
            valid &= 0 != (flags & way.getFlags());
        }

        return valid;
    }
}
