/*
 * Streams the XML with StAX. Each node, way and relation start tag becomes an onX call and each
 * end tag an onXComplete call, while nd, member and tag elements are routed by the current
 * section. The section only moves forward, and enterSection closes each section it passes. A file
 * with nodes then relations therefore still gets closeWayProcessing. open must precede parse, and
 * close shuts both the reader and the stream.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Parses OSM XML. Each section (nodes, ways, relations) is closed when the next one begins or
 * the document ends.
 */
public class OsmXmlParser implements OsmParser {

    private InputStream in;
    private OsmParserHandler handler;
    private XMLStreamReader xml;
    // 0 nothing yet, 1 nodes, 2 ways, 3 relations
    private int section;

    @Override
    public void open(InputStream in, OsmParserHandler handler, Config config) {
        try {
            this.in = in;
            this.handler = handler;
            xml = XMLInputFactory.newInstance().createXMLStreamReader(in);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void enterSection(int next) {
        // From 1 to 3 this closes nodes, then ways. At the same section, or going back, nothing
        // runs and section is unchanged. Section 0 closes nothing.
        for (; section < next; section++) {
            closeSection();
        }
    }

    private void closeSection() {
        if (1 == section) {
            handler.closeNodeProcessing();
        } else if (2 == section) {
            handler.closeWayProcessing();
        } else if (3 == section) {
            handler.closeRelationProcessing();
        }
    }

    private String attr(String name) {
        return xml.getAttributeValue(null, name);
    }

    @Override
    public void parse() {
        try {
            while (xml.hasNext()) {
                int event = xml.next();
                // The local name is read only for element events, where getLocalName is valid.
                String name = event == XMLStreamConstants.START_ELEMENT || event == XMLStreamConstants.END_ELEMENT
                        ? xml.getLocalName() : "";
                if (event == XMLStreamConstants.START_ELEMENT) {
                    switch (name) {
                    case "node":
                        enterSection(1);
                        // A missing attribute makes parseLong or parseDouble throw, which is
                        // wrapped in a RuntimeException below.
                        handler.onNode(Long.parseLong(attr("id")), Double.parseDouble(attr("lat")), Double.parseDouble(attr("lon")));
                        break;
                    case "way":
                        enterSection(2);
                        handler.onWay(Long.parseLong(attr("id")));
                        break;
                    case "relation":
                        enterSection(3);
                        handler.onRelation(Long.parseLong(attr("id")));
                        break;
                    case "nd":
                        handler.onWayNdRef(Long.parseLong(attr("ref")));
                        break;
                    case "member":
                        handler.onRelationMember(attr("type"), Long.parseLong(attr("ref")), attr("role"));
                        break;
                    case "tag":
                        // Only the section decides the target, not the parent element; tags before
                        // any section are ignored.
                        if (1 == section) {
                            handler.onNodeTag(attr("k"), attr("v"));
                        } else if (2 == section) {
                            handler.onWayTag(attr("k"), attr("v"));
                        } else if (3 == section) {
                            handler.onRelationTag(attr("k"), attr("v"));
                        }
                        break;
                    default:
                        break;
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    if ("node".equals(name)) {
                        handler.onNodeComplete();
                    } else if ("way".equals(name)) {
                        handler.onWayComplete();
                    } else if ("relation".equals(name)) {
                        handler.onRelationComplete();
                    }
                }
            }
            // Closes the last open section; earlier ones were closed by enterSection.
            closeSection();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        try {
            xml.close();
            // Also closes the stream given to open.
            in.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
