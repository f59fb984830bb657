/*
 * Decides whether a way is kept in two stages. First it scans the way's relation memberships: any
 * membership outside the restriction group can rescue a way marked invalid. A route membership
 * also marks the way as a route member, may give it a name and fills in a missing speed. Second,
 * if bounding polygons are configured, the way is kept only when its first or last node lies
 * inside one of them. The way is changed in the first stage even if the second stage then rejects
 * it.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.tiler.RelationTagResolver;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Boundings;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarString;

public class DefaultJoinFilter implements JoinFilter {

    /**
     * These keys are protected so subclasses can read them. The open method prefixes them in
     * place.
     */
    protected String PROP_BOUNDINGS = "joinFilter.boundings";
    protected String PROP_LONLAT_ORDER = "joinFilter.boundings.longitudeFirst";
    protected String PROP_DEFAULT_SPEED = "joinFilter.defaultSpeed";

    private Boundings[] boundings;
    private Log log;
    private int defaultSpeed;

    @Override
    public void tiledInto(int tileId, boolean written) { }

    @Override
    public void open(Config config, String prefix) {
        log = config.getLog();
        if (null == log) {
            log = Log.std();
        }
        if (prefix != null) {
            PROP_BOUNDINGS = prefix + "." + PROP_BOUNDINGS;
            PROP_LONLAT_ORDER = prefix + "." + PROP_LONLAT_ORDER;
            PROP_DEFAULT_SPEED = prefix + "." + PROP_DEFAULT_SPEED;
        }
        // Falls back to "1" when the property is missing; a non-numeric value makes parseInt
        // throw.
        defaultSpeed = Integer.parseInt(config.getProperty(PROP_DEFAULT_SPEED, "1"));
        String strBoundings = config.getProperty(PROP_BOUNDINGS);
        if (strBoundings != null) {
            // Boolean.valueOf returns false for a missing property, so latitude-first order is the
            // default.
            boolean lonFirst = Boolean.valueOf(config.getProperty(PROP_LONLAT_ORDER));
            // Each semicolon-separated item becomes one Boundings polygon.
            String[] sbs = strBoundings.split(";");
            log.info("Parsing " + sbs.length + " boundings, longitudeFirst=" + lonFirst);
            boundings = new Boundings[sbs.length];
            for (int i=0; i<sbs.length; i++) {
                Boundings poly = new Boundings(sbs[i], lonFirst);
                boundings[i] = poly;
                log.debug(poly.toString());
            }
        }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean validate(Way way) {

        // Set to true by any membership that is not a restriction, even if it is not a route.
        boolean validByRelation = false;

        if (way.getMemberships() != null) {
            for (Membership relation : way.getMemberships()) {
                byte relationClazz = relation.getClazz();
                // the upper nibble of the relation clazz selects its group
                if (RelationTagResolver.CLAZZ_RESTRICTION != (RelationTagResolver.CLAZZ_MASK & relationClazz)) {
                    validByRelation = true;
                    // The route group marks the way as a route member.
                    if (RelationTagResolver.CLAZZ_ROUTE == (RelationTagResolver.CLAZZ_MASK & relationClazz)) {
                        way.setRouteMember(true);
                        VarString relationName = relation.getName();
                        // Only road routes lend their name, and only to a way whose name is empty.
                        if (RelationTagResolver.CLAZZ_ROUTE_ROAD == relationClazz && way.getName().isEmpty() && relationName != null) {
                            way.setName(relationName);
                        }
                        // A speed of zero or less is replaced by defaultSpeed, which is 1 unless
                        // configured.
                        if (way.getKmh() <= 0) {
                            way.setKmh(defaultSpeed);
                        }
                    }
                }
            }
        }

        // A way marked invalid survives only through a non-restriction membership. The route
        // changes above have already been applied either way.
        if (way.isInvalid() && !validByRelation) {
            return false;
        }

        // With no boundings configured, every way that got this far is accepted.
        if (null == boundings) {
            return true;
        }

        // Only the two end nodes are tested, and the way must have at least one node. A way that
        // crosses a polygon while both ends lie outside it is rejected.
        Node[] nodes = way.getNodes();

        int first = 0;
        int last = nodes.length-1;
        double lat1 = nodes[first].getLat();
        double lon1 = nodes[first].getLon();
        double lat2 = nodes[last].getLat();
        double lon2 = nodes[last].getLon();

        for (int i = 0; i< boundings.length; i++) {
            if (boundings[i].contains(lat1, lon1)) {
                return true;
            }
            if (boundings[i].contains(lat2, lon2)) {
                return true;
            }
        }

        return false;
    }
}
