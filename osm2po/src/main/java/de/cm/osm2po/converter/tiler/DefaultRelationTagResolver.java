/*
 * Turns the tags of a relation into a clazz byte. onTags clears the fields, onTag stores the few
 * tags that matter, and onTagsComplete derives the clazz once all tags are in. The getters
 * therefore only make sense after onTagsComplete. Restrictions and routes are numbered by their
 * position in a lookup list, and boundaries by their boundary kind and admin level.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;

import java.util.Arrays;
import java.util.List;

/**
 * Gives restriction, route, boundary and multipolygon relations their clazz; other relations are
 * not valid.
 */
public class DefaultRelationTagResolver implements RelationTagResolver {

    // values in the order of the clazz constants, starting at low nibble 1
    private static final List<String> RESTRICTIONS = Arrays.asList("no_left_turn", "only_left_turn",
            "no_right_turn", "only_right_turn", "no_straight_on", "only_straight_on", "no_u_turn", "-",
            "no_entry", "-", "no_exit");
    /**
     * A route's position plus one is added to CLAZZ_ROUTE, so "road" gives CLAZZ_ROUTE + 1 and
     * "ferry" CLAZZ_ROUTE + 12. A missing or unknown route gets indexOf -1 and so CLAZZ_ROUTE
     * itself.
     */
    private static final List<String> ROUTES = Arrays.asList("road", "hiking", "bicycle", "mtb", "ski",
            "horse", "bus", "train", "railway", "subway", "tram", "ferry");
    // admin_level 1..10
    private static final byte[] ADMIN_LEVELS = {CLAZZ_BOUNDARY, CLAZZ_BOUNDARY_ADMIN_COUNTRY,
            CLAZZ_BOUNDARY, CLAZZ_BOUNDARY_ADMIN_STATE, CLAZZ_BOUNDARY_ADMIN_DISTRICT,
            CLAZZ_BOUNDARY_ADMIN_DISTRICT, CLAZZ_BOUNDARY_ADMIN_METROPOLE, CLAZZ_BOUNDARY_ADMIN_TOWN,
            CLAZZ_BOUNDARY_ADMIN_SUBURB, CLAZZ_BOUNDARY_ADMIN_SUBURB};

    private String type;
    private String restriction;
    private String route;
    private String boundary;
    private String adminLevel;
    private String name;
    /**
     * Derived only in onTagsComplete; it stays CLAZZ_NULL for a relation that matches none of its
     * cases.
     */
    private byte clazz;

    @Override
    public void open(Config config) {
    }

    @Override
    public void close() {
    }

    @Override
    public void onTags(long entityId) {
        // Resetting every field keeps a relation without, say, a name from inheriting the previous
        // relation's one.
        type = restriction = route = boundary = adminLevel = name = null;
        clazz = CLAZZ_NULL;
    }

    @Override
    public void onTag(String key, String value) {
        // A switch on a null String throws NullPointerException, so a null key has to be dropped
        // before it.
        if (null == key) {
            return;
        }
        switch (key) {
        case "type": type = value; break;
        case "restriction": restriction = value; break;
        case "route": route = value; break;
        case "boundary": boundary = value; break;
        case "admin_level": adminLevel = value; break;
        case "name": name = value; break;
        default: break;
        }
    }

    @Override
    public void onObj(String key, Object value) {
    }

    @Override
    public void onTagsComplete() {
        if ("restriction".equals(type)) {
            // "no_right_turn" sits at index 2 and gives CLAZZ_RESTRICTION + 3. A missing
            // restriction is mapped to "?", which is not in the list, so it gets -1 and
            // CLAZZ_RESTRICTION itself, the same as any unknown value. The "-" entries fill
            // positions so that "no_entry" stays at index 8, giving + 9.
            clazz = (byte) (CLAZZ_RESTRICTION + 1 + RESTRICTIONS.indexOf(null == restriction ? "?" : restriction));
        } else if ("route".equals(type)) {
            clazz = (byte) (CLAZZ_ROUTE + 1 + ROUTES.indexOf(route));
        } else if ("boundary".equals(type) || ("multipolygon".equals(type) && boundary != null)) {
            clazz = CLAZZ_BOUNDARY;
            if ("postal_code".equals(boundary)) {
                clazz = CLAZZ_BOUNDARY_POSTAL;
            } else if ("administrative".equals(boundary) && adminLevel != null) {
                try {
                    // admin_level "4" gives index 3 and CLAZZ_BOUNDARY_ADMIN_STATE. A non-number
                    // throws NumberFormatException and a level outside 1..10 throws
                    // ArrayIndexOutOfBoundsException; both are RuntimeExceptions, so the catch
                    // falls back to plain CLAZZ_BOUNDARY.
                    clazz = ADMIN_LEVELS[Integer.parseInt(adminLevel.trim()) - 1];
                } catch (RuntimeException e) {
                    clazz = CLAZZ_BOUNDARY;
                }
            }
        } else if ("multipolygon".equals(type)) {
            clazz = CLAZZ_POLYGON;
        }
    }

    @Override
    public boolean isValid() {
        // Relations of any other type, or with no type at all, keep CLAZZ_NULL and are reported as
        // not valid.
        return clazz != CLAZZ_NULL;
    }

    @Override
    public int getFlags() {
        return FLAGS_NULL;
    }

    @Override
    public byte getClazz() {
        return clazz;
    }

    @Override
    public String getName() {
        return name;
    }
}
