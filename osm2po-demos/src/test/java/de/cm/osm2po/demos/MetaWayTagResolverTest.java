/*
 * Runs the tiling step on the sample OSM file with MetaWayTagResolver as the way tag resolver. It
 * then reads the first raw way back from tw_raw.2po and checks its id and that its meta lists its
 * tags as "key=value, key=value".
 */
package de.cm.osm2po.demos;

import static org.junit.Assert.*;

import de.cm.osm2po.Main;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetaWayTagResolverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rawWaysCarryTheirTagsAsMeta() {
        Main.main(new String[] {"cmd=t", "config=../osm2po/osm2po.config", "workDir=" + tmp.getRoot(),
                "wtr.class=" + MetaWayTagResolver.class.getName(), "../osm2po/sample.osm"});
        InStream is = new InStreamDisk(new File(tmp.getRoot(), "tw_raw.2po"));
        // The raw ways file starts with one type byte before the first OsmWay record, so it is
        // skipped before reading.
        is.readByte();
        OsmWay way = new OsmWay().readFromStream(is);
        is.close();
        assertEquals(100, way.getId());
        assertEquals("highway=residential, name=Hauptstrasse", way.getMeta().toString());
    }
}
