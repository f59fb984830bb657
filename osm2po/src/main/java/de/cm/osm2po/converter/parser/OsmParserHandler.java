/*
 * Callbacks a parser drives. For each element there is a start call with its id, then its refs,
 * members or tags, then a complete call. Each section of elements is ended by its own
 * closeXProcessing call.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

/**
 * Receives the elements of a parsed OSM source, section by section: nodes, ways, relations.
 */
public interface OsmParserHandler {

    void open(Config config);

    void close();

    void onNode(long id, double lat, double lon);

    void onNodeTag(String key, String value);

    void onNodeObj(String key, Object value);

    void onNodeComplete();

    void onWay(long id);

    void onWayNdRef(long nodeRef);

    void onWayTag(String key, String value);

    void onWayObj(String key, Object value);

    void onWayComplete();

    void onRelation(long id);

    void onRelationMember(String type, long ref, String role);

    void onRelationTag(String key, String value);

    void onRelationComplete();

    /**
     * OsmXmlParser also calls this when a document skips from nodes straight to relations.
     */
    void closeNodeProcessing();

    void closeWayProcessing();

    void closeRelationProcessing();
}
