/*
 * Declares three calls a painter offers: init with a Config, paint into a QuadPix, and close.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.Config;

public interface QuadPixPainter
{
  public void init(Config config);
  public void paint(QuadPix quadPix);
  public void close();
}
