package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

import java.io.InputStream;

/**
 * Reads OSM data and hands each element to an {@link OsmParserHandler}.
 */
public interface OsmParser {

    /**
     * @param in the data, may be null for parsers that read elsewhere
     */
    void open(InputStream in, OsmParserHandler handler, Config config);

    void parse();

    void close();
}
