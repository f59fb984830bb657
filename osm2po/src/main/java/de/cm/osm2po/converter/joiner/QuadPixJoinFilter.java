/*
 * Collects candidate nodes from a QuadPix raster. open loads the QuadPix from a file, or takes one
 * cached in the config properties under a bean name, and opens an output file headed by the
 * OsmNode type byte. validate then writes each node of every way the parent clazz filter accepts
 * whose pixel has bit value 2 set, and close closes the file. No way is dropped here, because
 * validate always returns true.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.QuadPix;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Properties;

/**
 * Writes all OSM-Nodes, that are inside the QuadTiles/QuadPix extension file.
 */
public class QuadPixJoinFilter extends ClazzJoinFilter {

  private String PROP_EXT = "joinFilter.link.ext";
  private String PROP_OUT = "joinFilter.link.out";
  private String PROP_BEAN = "joinFilter.link.bean";

  private QuadPix quadPix;
  private Log log;
  private OutStream outStream;
  private boolean isBeanLoader;
  private Properties beanCache;

  @Override
  public void open(Config config, String prefix) {
    super.open(config, prefix);

    this.log = config.getLog();
    this.beanCache = config.getProps();

    if (prefix != null) {
      PROP_EXT = prefix + "." + PROP_EXT;
      PROP_OUT = prefix + "." + PROP_OUT;
      PROP_BEAN = prefix + "." + PROP_BEAN;
    }

    String beanName = config.getProperty(PROP_BEAN);
    String extFilePath = config.getProperty(PROP_EXT);
    String outFilePath = config.getProperty(PROP_OUT);

    File fromFile = null;
    File toFile;

    // needed props present?
    if (null == extFilePath) {
      if (null == beanName) {
        throw new IllegalArgumentException("Property missing: '" + PROP_EXT + "'");
      }
    } else {
      fromFile = new File(extFilePath);
      if (!fromFile.exists()) {
        throw new IllegalArgumentException("File not found: '" + fromFile + "'");
      }
    }

    // Output defaults to qpixnodes.2po in the work directory; a bare file name with no parent
    // directory is also placed there, while a path with a directory is used as given.
    if (null == outFilePath) {
      toFile = new File(config.getWorkDir(), "qpixnodes.2po");
    } else {
      toFile = new File(outFilePath);
      if (null == toFile.getParent()) {
        toFile = new File(config.getWorkDir(), toFile.getName());
      }
    }

    if (null == fromFile) {

      isBeanLoader = false;
      log.info("Connecting nodes from Bean '" + beanName +
          "' to '" + toFile.getName() + "'");
      // The cached entry must be a QuadPix stored earlier under this bean name.
      this.quadPix = (QuadPix) beanCache.get(beanName);

    } else {

      // True when read from a file; close then removes any cache entry holding it and drops the
      // reference.
      isBeanLoader = true;
      InStream inStream = new InStreamDisk(fromFile);

      log.info("Reading extension from '" + fromFile.getAbsolutePath() + "'");
      try {
        quadPix = new QuadPix().readFromStream(inStream);
      } finally {
        inStream.close();
      }

    }

    log.info("Collecting candidate nodes into '" + toFile.getAbsolutePath() + "'");

    this.outStream = new OutStreamDisk(toFile);
    // The leading byte identifies the record type of everything written after it.
    outStream.writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
  }

  @Override
  public void close() {
    super.close();
    if (outStream != null) {
      outStream.close();
    }
    if (isBeanLoader) {
      beanCache.values().remove(quadPix);
      quadPix = null;
    }
  }

  @Override
  public boolean validate(Way way) {
    if (super.validate(way)) {
      for (Node node : way.getNodes()) {
        byte pixel = quadPix.getPixel(node.getLat(), node.getLon());
        // Only bit value 2 of the pixel counts, so pixel 3 or 6 qualifies and 1 or 4 does not; a
        // node shared by several accepted ways is written once per way.
        if ((2 & pixel) != 0) {
          node.writeToOsmNodeStream(outStream);
        }
      }
    }
    return true;
  }



}
