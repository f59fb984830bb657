/*
 * Runs the sample conversion through TilerTest.run and checks what the post processors add:
 * boundary and POI extensions inside the graph file and, with isolate set, a separate extension
 * file that POI join filters then use to select ways. A second cmd=p run on the same directory
 * must leave the graph file's length unchanged.
 */
package de.cm.osm2po.postp;

import static de.cm.osm2po.converter.TilerTest.read;
import static de.cm.osm2po.converter.TilerTest.run;
import static org.junit.Assert.*;

import de.cm.osm2po.model.MultiPolygon;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.routing.BndExtension;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.GraphHeader;
import de.cm.osm2po.routing.PoiExtension;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PostProcessorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void poisAndBoundariesBecomeGraphExtensions() {
        File dir = run(tmp.getRoot(), "cmd=tjgp", "disablePreFilter=true");
        File graphFile = new File(dir, "t_2po.gph");
        assertTrue(new GraphHeader(graphFile).isExtensionExist((byte) 2, GeoExtensionBuilderBase.EXTENSION_CLAZZ));
        // 0xff sets all eight low support bits, so the extensions are loaded along with the graph.
        Graph g = new Graph(graphFile, null, 0xff, false, null);
        BndExtension bnd = g.getExtension(BndExtension.class);
        MultiPolygon[] in = bnd.findByCoordinate(52.505, 13.405);
        assertEquals(1, in.length);
        assertEquals("Musterstadt", in[0].getName().toString());
        assertEquals(0, bnd.findByCoordinate(52.52, 13.405).length);
        // The lower-case fragment 'muster' of the stored name is found with the flag false but not
        // with true.
        assertArrayEquals(new int[] {0}, bnd.findByName("muster", false));
        assertNull(bnd.findByName("muster", true));

        PoiExtension pois = g.getExtension(PoiExtension.class);
        assertEquals("Zum Nordtor", pois.findByCoordinate(52.5097, 13.4).getName().toString());
        assertNull(pois.findByIndex(2));
        // Closed before the next run on the same directory works on the file again.
        g.close();

        // an extension is never added twice
        long length = graphFile.length();
        run(dir, "cmd=p");
        assertEquals(length, graphFile.length());
    }

    @Test
    public void poiFiltersLinkAndSelectByIsolatedExtensionAndBean() throws Exception {
        // With isolate on both post processors, the output includes the separate extension file
        // checked next.
        File dir = run(tmp.getRoot(), "cmd=tjgp", "postp.0.isolate=true", "postp.1.isolate=true");
        File ext = new File(dir, "t_2po_geo_1.ext");
        assertTrue(ext.exists());
        // Reruns only the join step with a ForkJoinFilter that hands each way to two filters named
        // link and proxi; each name prefixes that filter's own properties, with link reading the
        // isolated file and proxi using the bean pois and dist 0.05.
        run(dir, "cmd=j", "joinFilter.class=de.cm.osm2po.converter.joiner.ForkJoinFilter", "joinFilter.fork=link,proxi",
                "link.joinFilter.class=de.cm.osm2po.converter.joiner.PoiJoinFilter", "link.joinFilter.link.ext=" + ext,
                "link.joinFilter.link.bean=pois",
                "proxi.joinFilter.class=de.cm.osm2po.converter.joiner.ProximityJoinFilter", "proxi.joinFilter.proxi.bean=pois",
                "proxi.joinFilter.proxi.dist=0.05");
        // A TreeSet sorts and deduplicates the ids, so the string comparison below depends neither
        // on file order nor on a way written as several records.
        Set<Long> ids = new TreeSet<>();
        for (Way w : read(new File(dir, "jw_51313.2po"), Way::new)) {
            ids.add(w.getId());
        }
        assertEquals("[101, 102, 103, 105, 106]", ids.toString());
        String osm = new String(Files.readAllBytes(new File(dir, "t_poi.osm").toPath()));
        // Each written link way runs from a net node to a POI node, 5 to 20 and 7 to 21, in the
        // writer's newline-and-indent layout.
        assertTrue(osm.contains("<nd ref=\"5\"/>\n    <nd ref=\"20\"/>"));
        assertTrue(osm.contains("<nd ref=\"7\"/>\n    <nd ref=\"21\"/>"));
        assertTrue(osm.contains("v=\"Zum Nordtor\""));
    }
}
