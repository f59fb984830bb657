/*
 * Filters ways by how close they come to points of interest. open loads a PoiExtension either from
 * a file, optionally caching it in the config properties under a bean name, or from an entry
 * already cached there. validate then checks each way the parent clazz filter accepts against it,
 * and close releases an extension that was loaded from a file. open must run before validate,
 * since validate reads poiExt and perimeter.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.routing.PoiExtension;

import java.io.File;
import java.util.Properties;

/**
 * Ways accepted by the clazz filter only pass if at least one
 * of their nodes lies within the perimeter of a POI.
 *
 * The POIs come from a {@link PoiExtension}, either read from
 * an extension file or taken from a cached bean.
 */
public class ProximityJoinFilter extends ClazzJoinFilter {

  /**
   * Property keys; open prepends the prefix and a dot, so prefix "a" turns the first into
   * "a.joinFilter.proxi.ext".
   */
  private String PROP_EXT = "joinFilter.proxi.ext";
  private String PROP_DIST = "joinFilter.proxi.dist";
  private String PROP_BEAN = "joinFilter.proxi.bean";

  private PoiExtension poiExt;
  private Log log;
  /**
   * True only when open read the extension from a file; close then disconnects it and drops it
   * from the cache.
   */
  private boolean isBeanLoader;
  private Properties beanCache;


  private double perimeter;

  @Override
  public void open(Config config, String prefix) {
    super.open(config, prefix);

    this.log = config.getLog();
    this.beanCache = config.getProps();

    if (prefix != null) {
      PROP_EXT = prefix + "." + PROP_EXT;
      PROP_BEAN = prefix + "." + PROP_BEAN;
      PROP_DIST = prefix + "." + PROP_DIST;
    }

    String beanName = config.getProperty(PROP_BEAN);
    String extFilePath = config.getProperty(PROP_EXT);

    // Limit compared with the GeoUtils.calcDistance result in validate; defaults to 5 when unset.
    perimeter = Double.valueOf(config.getProperty(PROP_DIST, "5"));

    File fromFile = null;

    // needed props present?
    if (null == extFilePath) {
      // Either source suffices: with no file path a bean name must be given, and a given file path
      // must name an existing file.
      if (null == beanName) {
        throw new IllegalArgumentException("Property missing: '" + PROP_EXT + "'");
      }
    } else {
      fromFile = new File(extFilePath);
      if (!fromFile.exists()) {
        throw new IllegalArgumentException("File not found: '" + fromFile + "'");
      }
    }

    if (null == fromFile) {

      isBeanLoader = false;
      log.info("Loading nodes from Bean '" + beanName + "'");
      // The entry must have been stored earlier under this name, for instance by another instance
      // of this filter that read a file with the same bean name.
      this.poiExt = (PoiExtension) beanCache.get(beanName);

    } else {

      isBeanLoader = true;
      log.info("Loading nodes from '" + fromFile.getName() + "'");

      InStream inStream = new InStreamDisk(fromFile);

      poiExt = new PoiExtension();
      poiExt.connect(null, config.getLog(), config.getProps());
      try {
        poiExt.readFromStream(inStream);
      } finally {
        inStream.close();
      }

      if (beanName != null) {
        log.info("Caching Bean '" + beanName + "' for later use");
        beanCache.put(beanName, poiExt);
      }
    }
  }

  @Override
  public void close() {
    super.close();
    if (isBeanLoader) {
      poiExt.disconnect();
      beanCache.values().remove(poiExt);
      poiExt = null;
    }
  }

  @Override
  public boolean validate(Way way) {
    // Ways the parent rejects return true unchanged; accepted ways return true only if some node
    // is near its POI, otherwise false.
    if (super.validate(way)) {
      for (Node node : way.getNodes()) {
        double lat = node.getLat();
        double lon = node.getLon();
        // The first node whose looked-up POI lies closer than perimeter ends the loop with true;
        // nodes for which no POI is found are skipped.
        OsmNode poi = poiExt.findByCoordinate(lat, lon);
        if (poi != null) {
          double dist = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());
          if (dist < perimeter) {
            return true;
          }
        }
      }
      return false;
    }
    return true;
  }

}
