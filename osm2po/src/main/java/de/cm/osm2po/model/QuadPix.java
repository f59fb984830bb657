/*
 * Keeps a world grid of tile kinds with 1 << nLevels cells per degree. create fills it from
 * QuadTiles leaves, and readFromStream loads it instead. Coordinates are shifted into a positive
 * range before the modulo by the grid size, so longitudes wrap around. isCollisionFree and
 * paintTraceLine walk every cell that a straight lat/lon segment crosses: one tests each cell
 * against a deny mask, the other writes a kind. improveGreatCircle uses that test to swap route
 * points for great-circle points.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarByteArray2D;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class QuadPix
  implements Var<QuadPix>
{
  /**
   * Row index is the latitude cell and column index the longitude cell; create and readFromStream
   * replace the whole grid.
   */
  private VarByteArray2D pixels;
  /**
   * Cells per degree is 1 << nLevels, and every coordinate conversion relies on this matching the
   * grid size.
   */
  private int nLevels;
  
  public QuadPix()
  {
    pixels = new VarByteArray2D();
    nLevels = 0;
  }
  
  public final int getPixel(int y, int x)
  {
    return pixels.get(y, x);
  }

  /**
   * maxLevel fixes the resolution: 0 gives 180 by 360 cells, one per degree, and 2 gives 720 by
   * 1440.
   */
  public QuadPix create(QuadTiles quadTiles, final int maxLevel)
    throws Exception
  {
    int nPixRoot = 1 << maxLevel;
    nLevels = maxLevel;
    pixels = new VarByteArray2D(180 * nPixRoot, 360 * nPixRoot);
    quadTiles.visitLeaves(new QuadTiles.TileVisitor()
    {
      @Override
      public void visit(QuadTiles.Tile tile)
        throws Exception
      {
        // A leaf deeper than maxLevel is replaced by its ancestor at maxLevel, so several leaves
        // may write the same single cell and the last one visited wins.
        while (nLevels < tile.getLevel())
        {
          tile = tile.getParent();
        }

        byte kind =  tile.getKind();
        int missingSubLevels = nLevels - tile.getLevel();

        int yOffs = 0;
        int xOffs = 0;
        // This is the pixel edge of the current tile; it grows as the walk climbs, so each quad
        // offset is half its parent's edge.
        int nPixels = 1 << (nLevels - tile.getLevel());
        while (tile.getLevel() > 0)
        {
          byte quad = tile.getQuad();
          // Quads 2 and 3 (TOP_MASK) shift down a half-tile in y; quads 1 and 3 (RIGHT_MASK) shift
          // in x.
          if ((QuadTiles.TOP_MASK & (1 << quad)) != 0) yOffs += nPixels;
          if ((QuadTiles.RIGHT_MASK & (1 << quad)) != 0) xOffs += nPixels;
          tile = tile.getParent();
          nPixels = 1 << (nLevels - tile.getLevel());
        }

        QuadTiles.RootTile rootTile = (QuadTiles.RootTile)tile;
        // At level 0, nPixels equals the cells per degree, which places the root by its grid
        // position. Example with maxLevel 2 and a level-1 leaf whose quad is in both masks, under
        // root x 10, y 5: offsets become 2,2, then y 22 and x 42, and a 2 by 2 block is filled.
        yOffs += rootTile.getY() * nPixels;
        xOffs += rootTile.getX() * nPixels;

        int repeatMissingYX = 1 << missingSubLevels;
        
        if (1 == repeatMissingYX)
        {
          pixels.set(yOffs, xOffs, kind);
        }
        else
        {
          for (int y = 0; y < repeatMissingYX; y++)
          {
            for (int x = 0; x < repeatMissingYX; x++)
            {
              pixels.set(y + yOffs, x + xOffs, kind);
            }
          }
        }
      }
    });
    return this;
  }

  @Override
  public void writeToStream(OutStream outStream)
  {
    // readFromStream reads in the same order: the level count first, then the grid.
    outStream.writeInt(nLevels);
    pixels.writeToStream(outStream);
  }

  @Override
  public QuadPix readFromStream(InStream inStream)
  {
    nLevels = inStream.readInt();
    pixels = new VarByteArray2D().readFromStream(inStream);
    return this;
  }
  
  public final byte getPixel(double lat, double lon)
  {
    // Adds 90 plus 180 to latitude and 180 plus 360 to longitude, so truncated values are positive
    // before the modulo. Example with nLevels 0 at lat 0, lon 0: y is 270 % 180 = 90 and x is 540
    // % 360 = 180.
    lat += 270;
    lon += 540;

    int scale = 1 << nLevels;
    lat *= scale;
    lon *= scale;

    int modLat = 180 * scale;
    int modLon = 360 * scale;
    
    int y = ((int)lat) % modLat;
    int x = ((int)lon) % modLon;

    return pixels.get(y, x);
  }
  
  public final void writeToImageFile(File file, String type)
    throws Exception
  {
    int w = pixels.getSizeX();
    int h = pixels.getSizeY();
    
    int[] rgbs = new int[]
    {
      Color.DARK_GRAY.getRGB(),
      Color.ORANGE.getRGB(),
      Color.BLUE.getRGB(),
      Color.CYAN.getRGB(),
      Color.GREEN.getRGB(),
      Color.YELLOW.getRGB(),
      Color.RED.getRGB(),
    };
    
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < w; x++)
    {
      for (int y = 0; y < h; y++)
      {
        // Rows are flipped so that higher latitudes appear at the top of the image, and kinds
        // above 6 are drawn red.
        byte pixel = pixels.get(h - y - 1, x);
        if (pixel > 6) pixel = 6;
        img.setRGB(x, y, rgbs[pixel]);
      }
    }
    ImageIO.write(img, type, file);
  }
  
  // Replaces intermediate points by great circle points wherever the path stays collision free.
  public final boolean improveGreatCircle(LatLons coords, int hops, int denyBitMask)
  {
    int nGcPoints = hops + 2; // start and end point are included
    long[] points = coords.getCoords();
    long[] gcPoints = new long[nGcPoints];

    // Example with hops 2: the fractions are 1/3, 2/3 and finally 1, which recomputes the end
    // point so the last segment is checked too.
    double fractionSize = 1.0 / (hops + 1); // fraction is start&end excluded!
    
    double fraction;
    
    boolean improved = false;
    // Windows of hops + 2 points slide by one, so a window can start on points that the previous
    // window replaced.
    for (int i = 0; i < points.length - hops - 1; i++)
    {
      gcPoints[0] = points[i];
      gcPoints[hops + 1] = points[i + hops + 1];
      
      boolean collisionFree = false;
      fraction = 0;

      double gcLat1 = LatLon.latOf(gcPoints[0]);
      double gcLon1 = LatLon.lonOf(gcPoints[0]);
      double gcLat2 = LatLon.latOf(gcPoints[nGcPoints - 1]);
      double gcLon2 = LatLon.lonOf(gcPoints[nGcPoints - 1]);

      for (int j = 1; j < nGcPoints; j++)
      {
        fraction += fractionSize;
        gcPoints[j] = GeoUtils.computeGreatCircleLineFraction(gcLat1, gcLon1, gcLat2, gcLon2, fraction).getCoord();

        double lat1 = LatLon.latOf(gcPoints[j - 1]);
        double lon1 = LatLon.lonOf(gcPoints[j - 1]);
        double lat2 = LatLon.latOf(gcPoints[j]);
        double lon2 = LatLon.lonOf(gcPoints[j]);

        collisionFree = isCollisionFree(denyBitMask, lat1, lon1, lat2, lon2);
        if (!collisionFree)
        {
          break; // early exit if no chance to succeed
        }
      }

      if (collisionFree)
      {
        // Only the hops inner points are copied; the window's two end points stay as they are.
        System.arraycopy(gcPoints, 1, points, i + 1, hops);
        improved = true;
      }
    }
    return improved;
  }
  
  /**
   * Tests every cell the segment crosses, not sampled points, and returns false on the first cell
   * that is empty or shares a bit with denyBitMask.
   */
  public final boolean isCollisionFree(int denyBitMask, double lat1, double lon1, double lat2, double lon2)
  {
    int scale = 1 << nLevels;
    
    lat1 += 90;
    lat2 += 90;
    lon1 += 180;
    lon2 += 180;

    // shift further into the positive range for the modulo
    lat1 += 180;
    lat2 += 180;
    lon1 += 360;
    lon2 += 360;
    
    int modLat = 180 * scale;
    int modLon = 360 * scale;

    lat1 *= scale;
    lon1 *= scale;
    lat2 *= scale;
    lon2 *= scale;
    
    int xInc;
    int yInc;

    double dxAbs = StrictMath.abs(lon2 - lon1);
    double dyAbs = StrictMath.abs(lat2 - lat1);
    
    int x = (int)lon1;
    int y = (int)lat1;
    // n counts the cells to visit: the start cell plus one for each column boundary and each row
    // boundary crossed.
    int n = 1;
    double error;
    // A vertical segment gets error +infinity and so only steps in y; a horizontal one ends with
    // -infinity and only steps in x. If both ends lie in one cell, n stays 1 and only that cell is
    // tested.
    if (dxAbs == 0)
    {
      xInc = 0;
      error = Double.POSITIVE_INFINITY;
    }
    else if (lon2 > lon1)
    {
      xInc = 1;
      n += ((int)lon2) - x;
      error = (((int)lon1) + 1 - lon1) * dyAbs;
    }
    else
    {
      xInc = -1;
      n += x - ((int)lon2);
      error = (lon1 - ((int)lon1)) * dyAbs;
    }
    if (dyAbs == 0)
    {
      yInc = 0;
      error -= Double.POSITIVE_INFINITY;
    }
    else if (lat2 > lat1)
    {
      yInc = 1;
      n += ((int)lat2) - y;
      error -= (((int)lat1) + 1 - lat1) * dxAbs;
    }
    else
    {
      yInc = -1;
      n += y - ((int)lat2);
      error -= (lat1 - ((int)lat1)) * dxAbs;
    }
    for (; n > 0; --n)
    {
      int color = pixels.get(y % modLat, x % modLon);
      // Empty cells always block, besides any kind sharing a bit with denyBitMask.
      if (color == QuadTiles.TILE_KIND_EMPTY || (denyBitMask & color) != 0)
      {
        return false; // early exit
      }
      
      // error weighs the distance to the next column boundary against the distance to the next row
      // boundary, each scaled by the other axis extent, and the walk crosses whichever boundary
      // the segment reaches first.
      if (error > 0)
      {
        y += yInc;
        error -= dxAbs;
      }
      else
      {
        x += xInc;
        error += dyAbs;
      }
    }
    return true;
  }
  
  /**
   * Walks the same cells as isCollisionFree and writes color into each one; with overlayColor, the
   * bits are ORed into the existing kind.
   */
  public final void paintTraceLine(int color, boolean overlayColor, double lat1, double lon1, double lat2, double lon2)
  {
    int scale = 1 << nLevels;
    
    lat1 += 90;
    lat2 += 90;
    lon1 += 180;
    lon2 += 180;

    // shift further into the positive range for the modulo
    lat1 += 180;
    lat2 += 180;
    lon1 += 360;
    lon2 += 360;
    
    int modLat = 180 * scale;
    int modLon = 360 * scale;

    lat1 *= scale;
    lon1 *= scale;
    lat2 *= scale;
    lon2 *= scale;
    
    int xInc;
    int yInc;

    double dxAbs = StrictMath.abs(lon2 - lon1);
    double dyAbs = StrictMath.abs(lat2 - lat1);
    
    int x = (int)lon1;
    int y = (int)lat1;
    int n = 1;
    double error;
    if (dxAbs == 0)
    {
      xInc = 0;
      error = Double.POSITIVE_INFINITY;
    }
    else if (lon2 > lon1)
    {
      xInc = 1;
      n += ((int)lon2) - x;
      error = (((int)lon1) + 1 - lon1) * dyAbs;
    }
    else
    {
      xInc = -1;
      n += x - ((int)lon2);
      error = (lon1 - ((int)lon1)) * dyAbs;
    }
    if (dyAbs == 0)
    {
      yInc = 0;
      error -= Double.POSITIVE_INFINITY;
    }
    else if (lat2 > lat1)
    {
      yInc = 1;
      n += ((int)lat2) - y;
      error -= (((int)lat1) + 1 - lat1) * dxAbs;
    }
    else
    {
      yInc = -1;
      n += y - ((int)lat2);
      error -= (lat1 - ((int)lat1)) * dxAbs;
    }
    for (; n > 0; --n)
    {
      int pixY = y % modLat;
      int pixX = x % modLon;
      int pixelColor = color;
      if (overlayColor)
      {
        pixelColor |= pixels.get(pixY, pixX);
      }
      pixels.set(pixY, pixX, (byte)pixelColor);

      if (error > 0)
      {
        y += yInc;
        error -= dxAbs;
      }
      else
      {
        x += xInc;
        error += dyAbs;
      }
    }
  }
}
