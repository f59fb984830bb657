package de.cm.osm2po.model;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.VarString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Groups area way memberships by relation id and turns each group into one MultiPolygon while
 * being iterated.
 */
public class PolygonBuilder
  implements Iterable<MultiPolygon>
{
  private Log log;
  
  private Map<Long, Polygonizer> polygonizerMap;
  private Iterator<Polygonizer> iterator;
  
  public PolygonBuilder(Log log)
  {
    this.log = null == log ? Log.std() : log; 
    polygonizerMap = new HashMap<>(1024);
  }
  
  public void collectMemberships(Way way)
  {
    if (null == way.getMemberships())
    {
      return;
    }
    for (Membership membership : way.getMemberships())
    {
      byte clazz = membership.getClazz();

      // only area classes are collected
      if (-64 != (~0x0f & clazz) && -48 != (~0x0f & clazz))
      {
        continue;
      }
      
      boolean isOuter;
      switch (membership.getRole())
      {
        // A member without a role is treated as outer.
        case OsmRelation.MEMBER_ROLE_UNKNOWN:
        case OsmRelation.MEMBER_ROLE_OUTER:
          isOuter = true;
          break;
        case OsmRelation.MEMBER_ROLE_INNER:
          isOuter = false;
          break;
        default:
          continue; // other roles are ignored
      }
      
      long id = membership.getId();
      Polygonizer polygonizer = polygonizerMap.get(id);
      // The first membership seen for a relation fixes its clazz, flags and name; later ones only
      // add parts.
      if (null == polygonizer)
      {
        int flags = membership.getFlags();
        VarString name = membership.getName();
        polygonizer = new Polygonizer(id, clazz, flags, name);
        polygonizerMap.put(membership.getId(), polygonizer);
      }
      polygonizer.addPart(new LatLons().setCoords(way.getNodes()), isOuter);
    }
  }
  
  private final class Polygonizer
  {
    private long id;
    private byte clazz;
    private int flags;
    private VarString name;
    private LatLons[] outerWays;
    private int nOuterWays;
    private LatLons[] innerWays;
    private int nInnerWays;
    
    private Polygonizer(long id, byte clazz, int flags, VarString name)
    {
      this.id = id;
      this.clazz = clazz;
      this.flags = flags;
      this.name = name;
      outerWays = null;
      nOuterWays = 0;
      innerWays = null;
      nInnerWays = 0;
    }
    
    /**
     * Null parts are ignored; arrays start at 8 slots and double when full.
     */
    private final void addPart(LatLons part, boolean isOuter)
    {
      if (null == part)
      {
        return;
      }
      if (isOuter)
      {
        if (null == outerWays)
        {
          outerWays = new LatLons[8];
        }
        if (nOuterWays == outerWays.length)
        {
          outerWays = Arrays.copyOf(outerWays, nOuterWays << 1);
        }
        outerWays[nOuterWays++] = part;
      }
      else
      {
        if (null == innerWays)
        {
          innerWays = new LatLons[8];
        }
        if (nInnerWays == innerWays.length)
        {
          innerWays = Arrays.copyOf(innerWays, nInnerWays << 1);
        }
        innerWays[nInnerWays++] = part;
      }
    }
    
    /**
     * Consumes the collected ways: they are cleared afterwards, so a second call yields an empty
     * MultiPolygon.
     */
    private MultiPolygon polygonize()
    {
      List<LatLons[]> polygonList = new ArrayList<>();
      
      // create a list of outer rings, reverse them if they are pointing clockwise
      List<LatLons> outerRingList = ringify(outerWays, nOuterWays);
      
      // create a list of all inner rings, they will be filtered to all possible candidates in each outer ring
      List<LatLons> innerRingList = ringify(innerWays, nInnerWays);
      
      for (LatLons outerRing : outerRingList)
      {
        if (outerRing.area() < 0) // should be counter clockwise, but has wrong direction //TODO: take care for tiles at 180W/E
        {
          outerRing.reverse();
        } 
        
        // start a polygon containing the outer ring
        LatLons[] rings = new LatLons[]{outerRing};
        
        // does the bounding of this outer ring contain any inner rings
        if (!innerRingList.isEmpty())
        {
          Bounding bounding = new Bounding(outerRing);
          for (LatLons innerRing : innerRingList)
          {
            // Once reversed the area is positive, so later outer rings do not reverse it again;
            // inner and outer rings end up with the same orientation.
            if (innerRing.area() < 0) // should be counter clockwise, but has wrong direction //TODO: take care for tiles at 180W/E
            {
              innerRing.reverse();
            } 
            
            // Only the bounding is tested, so an inner ring inside several outer boundings is
            // added to each of them.
            if (bounding.contains(innerRing)) // might be that we find the wrong inner ring for this outer ring...
            {
              int size = rings.length;
              rings = Arrays.copyOf(rings, size + 1);
              rings[size] = innerRing;
            }
          }
        }
        polygonList.add(rings);
      }
      
      // TODO: check unattached inner rings
      
      outerWays = null;
      nOuterWays = 0;
      innerWays = null;
      nInnerWays = 0;
      
      // 'compress'
      int n = 0;
      LatLons[][] osmMultiPoly = new LatLons[polygonList.size()][];
      for (LatLons[] poly : polygonList)
      {
        osmMultiPoly[n++] = poly;
      }
      
      return new MultiPolygon(id, clazz, flags, name, osmMultiPoly);
    }
    
    /**
     * Greedily chains segments into closed rings and reorders segs in place. With n == 0, segs is
     * never read and the result is empty.
     */
    private List<LatLons> ringify(LatLons[] segs, int n)
    {
      List<LatLons> returnList = new ArrayList<>();
      
      LatLons line = new LatLons();

      int nChained = 0;
      for (int j = 0; j < n; j++)
      {
        int i = j;
        while (i < n)
        {
          // Segments that do not connect to the current line are skipped for now and retried for
          // later slots.
          if (!line.concat(segs[i], true))
          {
            i++;
            continue;
          }

          nChained++;

          // swap
          LatLons tmp = segs[i];
          segs[i] = segs[j];
          segs[j] = tmp;

          int ringBeginIdx = line.findLastRing();
          // Only the tail of the line is closed: it is split off as its own ring, and its first
          // coordinate is appended back so chaining continues from that shared point.
          if (ringBeginIdx > 0)
          {
            LatLons ring = line.crop(ringBeginIdx);
            returnList.add(ring);
            line.append(ring.getCoord(0));

          }
          else if (ringBeginIdx == 0)
          {
            returnList.add(line);
            line = new LatLons();
          }
          break;
        }
        // No segment continues the open line (a member is missing): it is dropped and the
        // segment of this slot starts a new one.
        if (i == n && line.getCoords().length > 0)
        {
          line = new LatLons();
          j--;
        }
      }

      // Counts segments that never chained. An open line left over at the end is not returned.
      int nMissing = n - nChained;
      if (nMissing > 0 && log.isEnabled(Log.LEVEL_DATA))
      {
        log.data("Relation " + id + " (" + clazz + " " + name + ") " + nMissing + " ways missing");
      }
      
      return returnList;
    }
  }

  @Override
  public Iterator<MultiPolygon> iterator()
  {
    return new Iterator<MultiPolygon>()
    {
      @Override
      public boolean hasNext()
      {
        // One shared iterator field: hasNext starts a pass lazily and resets it at the end, so
        // next must follow hasNext.
        if (null == iterator)
        {
          iterator = polygonizerMap.values().iterator();
        }
        
        if (!iterator.hasNext())
        {
          iterator = null;
          return false;
        }
        return true;
      }
      @Override
      public MultiPolygon next()
      {
        Polygonizer polygonizer = iterator.next();
        return polygonizer.polygonize();
      }
      @Override
      public void remove()
      {
        throw new UnsupportedOperationException("Iterator.remove() not supported");
      }
    };
  }
}
