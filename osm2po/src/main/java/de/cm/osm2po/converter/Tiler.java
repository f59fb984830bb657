/*
 * Converts streamed OSM nodes, ways and relations into raw output files and tiles. A parser drives
 * it by calling open once, then for each element onX(id), the tag, ref and member callbacks, and
 * onXComplete, and finally the closeXProcessing methods and close. Pluggable tag resolvers decide
 * which elements are valid and supply their attributes into reused holder objects. Ways and
 * relations are written to fixed-name raw files. Nodes are either tiled at once (prefilter
 * disabled) or buffered to a temp file and, in close, tiled only if a written way or relation
 * references them.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.parser.OsmParserHandler;
import de.cm.osm2po.converter.tiler.NodeTagResolver;
import de.cm.osm2po.converter.tiler.RelationTagResolver;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.converter.tiler.WayTagResolver;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarLong;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;

public class Tiler implements OsmParserHandler
{

	// ==== constants ========================================================

	private static final String SYSPROP_NODE_ID_MAX = "osm2po.maxNodeId";

	/**
	 * These system properties carry the highest ids seen; the static block defaults them to "0",
	 * open reads them and close writes the node and way maxima back.
	 */
	private static final String SYSPROP_WAY_ID_MAX = "osm2po.maxWayId";

	private static final String SYSPROP_REL_ID_MAX = "osm2po.maxRelationId";

	/**
	 * Config keys whose values, defaulting to "0", are added to every incoming id of that type and
	 * to references to such ids.
	 */
	private static final String PROP_NODE_ID_OFFSET = "nodeIdOffset";

	private static final String PROP_WAY_ID_OFFSET = "wayIdOffset";

	private static final String PROP_REL_ID_OFFSET = "relationIdOffset";

	/**
	 * Fixed names inside workDir; public so other classes can refer to them.
	 */
	public static final String RAW_WAYS_FILENAME = "tw_raw.2po";

	public static final String RAW_RELATIONS_FILENAME = "tr_raw.2po";

	/**
	 * Receive the node refs of bridge and tunnel ways, after one VarLong type-id byte, only when
	 * extractLevelRefIds is set.
	 */
	public static final String BRIDGE_REFS_FILENAME = "tn_bridges.2po";

	public static final String TUNNEL_REFS_FILENAME = "tn_tunnels.2po";

	/**
	 * nAddNdRefErrors is never reset, so the first two out-of-memory failures trigger a shrink and
	 * retry, and the third abandons node-ref collection for the rest of the run.
	 */
	private static final int MAX_OME_ERRORS = 3;

	// ==== vars =============================================================

	private File workDir;
	private Log log;
	/**
	 * Ids of nodes referenced by written ways and by relation node members; null when the
	 * prefilter is disabled or after memory ran out, in which case every buffered node gets tiled.
	 */
	private LongArray ndRefSet;
	/**
	 * When true, nodes are tiled immediately and ways and relations are written even if the
	 * resolver rejects them, flagged invalid.
	 */
	private boolean preFilterDisabled;
	private boolean extractLevelRefIds;

	private long nodeIdOffset;
	private long wayIdOffset;
	private long relationIdOffset;

	private int nAddNdRefErrors;

	private TileManager tileManager;

	// ==== nodes ============================================================

	private OsmNode nodeHolder = new OsmNode();

	private long nNodesRead;
	private long nNodesWritten;

	private NodeTagResolver nodeTagResolver;

	private File nodeRawFile;
	private OutStreamDisk nodeOutStream;

	// ==== ways =============================================================

	private OsmWay wayHolder = new OsmWay();

	private WayTagResolver wayTagResolver;

	private long nWaysRead;
	private long nWaysWritten;
	private long nWaysInvalid;
	private long nOneWaysReverse;
	private long nOneWaysUnknown;

	private File wayRawFile;
	private OutStreamDisk wayOutStream;

	// ==== relations ========================================================

	private OsmRelation relationHolder = new OsmRelation();

	private RelationTagResolver relationTagResolver;

	private long nRelationsRead;
	private long nRelationsWritten;

	private File relationRawFile;
	private OutStreamDisk relationOutStream;

	// =======================================================================

	private boolean nodesProcessingOpen = false;
	private boolean waysProcessingOpen = false;
	private boolean relationsProcessingOpen = false;

	private long maxNodeId;
	private long maxWayId;
	private long maxRelationId;

	/**
	 * Top two bits of a long; with checkId62, an id such as 2^62 has a bit set here and is
	 * rejected.
	 */
	private static long IDBITMASK62 = 0xC000000000000000L;
	private boolean checkId62;

	private OutStreamDisk bridgesOutStream;
	private OutStreamDisk tunnelsOutStream;

	/**
	 * Ensures open can always parse the three properties even if nobody set them.
	 */
	static
	{
		if (null == System.getProperty(SYSPROP_NODE_ID_MAX))
		{
			System.setProperty(SYSPROP_NODE_ID_MAX, "0");
		}
		if (null == System.getProperty(SYSPROP_WAY_ID_MAX))
		{
			System.setProperty(SYSPROP_WAY_ID_MAX, "0");
		}
		if (null == System.getProperty(SYSPROP_REL_ID_MAX))
		{
			System.setProperty(SYSPROP_REL_ID_MAX, "0");
		}
	}

	// ==== OsmParserHandler =================================================

	@Override
	@SuppressWarnings("unchecked")
	public void open(Config config)
	{
		try
		{
			log = config.getLog();
			workDir = config.getWorkDir();
			preFilterDisabled = config.isPreFilterDisabled();

			// Resolvers are created via their no-arg constructors; any failure here is rethrown
			// unchecked, so the handler is unusable after it.
			nodeTagResolver = ((Class<NodeTagResolver>) config.getNodeTagResolverClass()).newInstance();
			nodeTagResolver.open(config);

			wayTagResolver = ((Class<WayTagResolver>) config.getWayTagResolverClass()).newInstance();
			wayTagResolver.open(config);

			relationTagResolver = ((Class<RelationTagResolver>) config.getRelationTagResolverClass()).newInstance();
			relationTagResolver.open(config);

			tileManager = new TileManager(config);

			maxNodeId = Long.parseLong(System.getProperty(SYSPROP_NODE_ID_MAX));
			maxWayId = Long.parseLong(System.getProperty(SYSPROP_WAY_ID_MAX));
			maxRelationId = Long.parseLong(System.getProperty(SYSPROP_REL_ID_MAX));

			nodeIdOffset = Long.parseLong(config.getProperty(PROP_NODE_ID_OFFSET, "0"));
			wayIdOffset = Long.parseLong(config.getProperty(PROP_WAY_ID_OFFSET, "0"));
			relationIdOffset = Long.parseLong(config.getProperty(PROP_REL_ID_OFFSET, "0"));

			extractLevelRefIds = config.isLevelRefIdsExtracted();
			// Defaults to true, so ids are range-checked unless the property is "false".
			checkId62 = Boolean.valueOf(config.getProperty("checkId62", "true"));

			if (extractLevelRefIds)
			{
				bridgesOutStream = new OutStreamDisk(new File(config.getWorkDir(), BRIDGE_REFS_FILENAME));
				tunnelsOutStream = new OutStreamDisk(new File(config.getWorkDir(), TUNNEL_REFS_FILENAME));
				// Each level file starts with the VarLong type id, mirroring the raw node, way and
				// relation streams.
				bridgesOutStream.writeByte(VarTypeDesk.typeIdOf(VarLong.class));
				tunnelsOutStream.writeByte(VarTypeDesk.typeIdOf(VarLong.class));
			}

		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Turns an OutOfMemoryError from push into false so the caller can shrink and retry instead of
	 * aborting the conversion.
	 */
	private boolean addNdRef(long ndRef)
	{
		try
		{
			ndRefSet.push(ndRef);
			return true; // ok
		}
		catch (OutOfMemoryError ome)
		{
		} // trap
		return false;
	}

	/**
	 * Returns false only once the error count reaches MAX_OME_ERRORS or the retry after shrinking
	 * also fails; the caller then discards ndRefSet.
	 */
	private boolean registerNdRefAndRetryOnOme(long ndRef)
	{
		if (addNdRef(ndRef))
		{
			return true; // OME TOP TRY
		}
		if (++nAddNdRefErrors >= MAX_OME_ERRORS)
		{
			return false; // OME TOP CATCH
		}
		log.progress("Not enough memory! CleanUpRetry " + nAddNdRefErrors + " of " + MAX_OME_ERRORS);
		final long nBefore = ndRefSet.getSize();
		// Collapses the collected refs with shrinkToSet to free room; the log shows the size
		// before and after.
		ndRefSet.shrinkToSet();
		final long nAfter = ndRefSet.getSize();
		System.gc(); // request Java-CleanUp
		log.warn("Number of NodeRefs reduced from " + Utils.DF(nBefore) + " to " + Utils.DF(nAfter) + " - " + Utils.MB());
		return addNdRef(ndRef); // OME SECOND TRY
	}

	@Override
	public void onNode(long id, double lat, double lon)
	{
		// The offset is applied before the max and range checks, so both see the shifted id.
		id += nodeIdOffset;
		if (id > maxNodeId)
			maxNodeId = id; // This gets lastly the Border of the Data
		if (checkId62 && ((id & IDBITMASK62) != 0L))
		{
			throw new RuntimeException("OSM Node-ID out of range: " + id);
		}
		// nNodesRead only grows in onNodeComplete, so this lazy open relies on onNode and
		// onNodeComplete alternating.
		if (0 == nNodesRead)
		{
			nodesProcessingOpen = true;
			nodeRawFile = Utils.createTmpFile(workDir);
			nodeOutStream = new OutStreamDisk(nodeRawFile);
			nodeOutStream.writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
		}
		nodeHolder.clear();
		nodeHolder.setId(id);
		nodeHolder.setLatLon(lat, lon);
		// Tags arrive later through onNodeTag; validity is decided in onNodeComplete.
		nodeTagResolver.onTags(id); // simple ID is enough
		nodeTagResolver.onCoordinate(lat, lon);
	}

	@Override
	public void onWay(long id)
	{
		id += wayIdOffset;
		if (id > maxWayId)
			maxWayId = id;
		if (checkId62 && ((id & IDBITMASK62) != 0L))
		{
			throw new RuntimeException("OSM Way-ID out of range: " + id);
		}
		if (0 == nWaysRead)
		{
			waysProcessingOpen = true;
			wayRawFile = new File(workDir, RAW_WAYS_FILENAME);
			wayOutStream = new OutStreamDisk(wayRawFile);
			wayOutStream.writeByte(VarTypeDesk.typeIdOf(OsmWay.class));
			// The ref set exists only with the prefilter on, since only then are nodes buffered
			// and filtered afterwards.
			if (!preFilterDisabled)
				ndRefSet = new LongArray();
		}
		wayHolder.clear();
		wayHolder.setId(id);
		wayTagResolver.onTags(id);
	}

	@Override
	public void onRelation(long id)
	{
		id += relationIdOffset;
		if (id > maxRelationId)
			maxRelationId = id;
		if (checkId62 && ((id & IDBITMASK62) != 0L))
		{
			throw new RuntimeException("OSM Relation-ID out of range: " + id);
		}
		if (0 == nRelationsRead)
		{
			relationsProcessingOpen = true;
			relationRawFile = new File(workDir, RAW_RELATIONS_FILENAME);
			relationOutStream = new OutStreamDisk(relationRawFile);
			relationOutStream.writeByte(VarTypeDesk.typeIdOf(OsmRelation.class));
		}
		relationHolder.clear();
		relationHolder.setId(id);
		relationTagResolver.onTags(id);
	}

	@Override
	public void onNodeComplete()
	{
		nNodesRead++;
		nodeTagResolver.onTagsComplete();
		if (nodeTagResolver.isValid())
		{
			final String nodeName = nodeTagResolver.getName();
			if (nodeName != null)
				nodeHolder.setName(new VarString(nodeName));
			nodeHolder.setClazz(nodeTagResolver.getClazz());
			nodeHolder.setFlags(nodeTagResolver.getFlags());
			nodeHolder.setAny(nodeTagResolver.getAny());
			nodeHolder.setLevelCrossing(nodeTagResolver.isLevelCrossing());
			nodeHolder.setBarrier(nodeTagResolver.isBarrier());
			// Without the prefilter, the node goes straight to the tile manager; otherwise it
			// waits in the temp file until close.
			if (preFilterDisabled)
			{
				tileManager.tileNode(nodeHolder);
			}
			else
			{
				nodeHolder.writeToStream(nodeOutStream);
			}
			nNodesWritten++;
		}
		// Progress is reported per 500000 nodes read, not written.
		if (nNodesRead % 500000 == 0)
			log.progress(Utils.DF(nNodesWritten) + " of " + Utils.DF(nNodesRead) + " nodes extracted");
	}

	@Override
	public void onWayComplete()
	{
		nWaysRead++;
		wayTagResolver.onTagsComplete();
		final boolean isValid = wayTagResolver.isValid();
		// With the prefilter disabled, rejected ways are kept too and marked invalid below.
		if (isValid || preFilterDisabled)
		{
			// A way with fewer than two refs cannot form a segment; it is counted invalid and
			// skipped, also skipping the progress log for this call.
			if (wayHolder.getRefsSize() < 2)
			{
				nWaysInvalid++;
				return;
			}
			wayHolder.setInvalid(!isValid);
			wayHolder.setName(new VarString(wayTagResolver.getName()));
			wayHolder.setMeta(new VarString(wayTagResolver.getMeta()));
			wayHolder.setAny(wayTagResolver.getAny());
			wayHolder.setClazz(wayTagResolver.getClazz());
			wayHolder.setFlags(wayTagResolver.getFlags());
			wayHolder.setKmh(wayTagResolver.getSpeedInKmh());
			wayHolder.setValue(wayTagResolver.getValue());
			wayHolder.setShuttleTrain(wayTagResolver.isShuttleTrain());
			wayHolder.setRoundabout(wayTagResolver.isRoundabout());
			wayHolder.setBridge(wayTagResolver.isBridge());
			wayHolder.setTunnel(wayTagResolver.isTunnel());
			wayHolder.setPolygon(wayTagResolver.isPolygon());
			// The refs are taken before a possible reverse, in the order they were received.
			if (extractLevelRefIds)
			{
				if (wayHolder.isBridge())
				{
					for (int i = 0; i < wayHolder.getRefsSize(); ++i)
						bridgesOutStream.writeLong(wayHolder.getRef(i));
				}
				if (wayHolder.isTunnel())
				{
					for (int i = 0; i < wayHolder.getRefsSize(); ++i)
						tunnelsOutStream.writeLong(wayHolder.getRef(i));
				}
			}
			// 0 means two-way; -1 reverses the ref order so the way is stored in its travel
			// direction; -2 marks it one-way with speed forced to 1 km/h; other values only set
			// the one-way flag.
			final int oneWay = wayTagResolver.getOneWayType();
			wayHolder.setOneWay(0 != oneWay);
			if (-1 == oneWay)
			{
				nOneWaysReverse++;
				wayHolder.reverse();
			}
			if (-2 == oneWay)
			{
				nOneWaysUnknown++;
				wayHolder.setKmh(1); // Hack
			}
			wayHolder.writeToStream(wayOutStream);
			nWaysWritten++;
			// Refs are registered after writing, so a memory failure never loses the way itself.
			if (ndRefSet != null)
			{
				final int refsSize = wayHolder.getRefsSize();
				for (int i = 0; i < refsSize; i++)
				{
					final long ndRef = wayHolder.getRef(i);
					// Giving up clears the whole set, so the postprocess then tiles every buffered
					// node rather than a partial selection.
					if (!registerNdRefAndRetryOnOme(ndRef))
					{
						log.warn("No memory for Way-NodeRefs. " + Utils.DF(ndRefSet.getSize()) + " cached - " + Utils.MB());
						ndRefSet.clear();
						ndRefSet = null;
						break; // TOP CATCH
					}
				}
			}
		}
		if (nWaysRead % 100000 == 0)
			log.progress(Utils.DF(nWaysWritten) + " of " + Utils.DF(nWaysRead) + " ways extracted - " + Utils.MB());
	}

	@Override
	public void onRelationComplete()
	{
		nRelationsRead++;
		relationTagResolver.onTagsComplete();
		final boolean isValid = relationTagResolver.isValid();
		// Same keep-or-flag rule as for ways.
		if (isValid || preFilterDisabled)
		{

			final byte clazz = relationTagResolver.getClazz();
			final int flags = relationTagResolver.getFlags();
			final String relationName = relationTagResolver.getName();

			// restriction classes need complete members
			if (!preFilterDisabled &&
					RelationTagResolver.CLAZZ_RESTRICTION == (RelationTagResolver.CLAZZ_MASK & clazz) &&
					!validateRestrictionMembers())
				return;

			relationHolder.setInvalid(!isValid);
			relationHolder.setClazz(clazz);
			relationHolder.setFlags(flags);
			if (relationName != null)
				relationHolder.setName(new VarString(relationName));
			relationHolder.writeToStream(relationOutStream);
			nRelationsWritten++;
			if (ndRefSet != null)
			{
				// Only node members are registered; way and relation members are not.
				for (OsmRelation.Member member : relationHolder.getMembers())
				{
					if (OsmRelation.MEMBER_TYPE_NODE == member.getType())
					{
						final long ndRef = member.getRef();
						if (!registerNdRefAndRetryOnOme(ndRef))
						{
							log.warn("No memory for Relation-NodeRefs. " + Utils.DF(ndRefSet.getSize()) + " cached - " + Utils.MB());
							ndRefSet.clear();
							ndRefSet = null;
							break; // TOP CATCH
						}
					}
				}
			}
		}
		if (nRelationsRead % 100000 == 0)
			log.progress(Utils.DF(nRelationsWritten) + " of " + Utils.DF(nRelationsRead) + " relations extracted");
	}

	@Override
	public void onNodeTag(String key, String value)
	{
		nodeTagResolver.onTag(key, value);
	}

	@Override
	public void onNodeObj(String key, Object value)
	{
		nodeTagResolver.onObj(key, value);
	}

	@Override
	public void onWayTag(String key, String value)
	{
		wayTagResolver.onTag(key, value);
	}

	@Override
	public void onWayObj(String key, Object value)
	{
		wayTagResolver.onObj(key, value);
	}

	@Override
	public void onRelationTag(String key, String value)
	{
		relationTagResolver.onTag(key, value);
	}

	/**
	 * An IllegalArgumentException from addRef is logged and only that ref is dropped; the way
	 * itself continues.
	 */
	@Override
	public void onWayNdRef(long ndRefId)
	{
		try
		{
			ndRefId += nodeIdOffset;
			wayHolder.addRef(ndRefId);
		}
		catch (IllegalArgumentException x)
		{
			log.bugfix(x.getMessage());
		}
	}

	@Override
	public void onRelationMember(String type, long ref, String role)
	{
		// member refs get the offset of their own type
		if ((nodeIdOffset != 0) && "node".equals(type))
		{
			ref += nodeIdOffset;
		}
		else if (wayIdOffset != 0 && "way".equals(type))
		{
			ref += wayIdOffset;
		}
		else if (relationIdOffset != 0 && "relation".equals(type))
		{
			ref += relationIdOffset;
		}
		relationHolder.addMember(type, ref, role);
	}

	// ==== closeXY ==========================================================

	@Override
	public void closeNodeProcessing()
	{
		// Resolver and stream are closed here; with the prefilter disabled, node tiling ends now,
		// otherwise in close after the ways and relations.
		nodesProcessingOpen = false;
		nodeTagResolver.close();
		if (nodeOutStream != null)
			nodeOutStream.close();
		if (preFilterDisabled)
			tileManager.closeNodeTiling();
		if (nNodesRead != 0)
			log.info(Utils.DF(nNodesWritten) + " of " + Utils.DF(nNodesRead) + " nodes extracted - " + Utils.MB());
	}

	@Override
	public void closeWayProcessing()
	{
		waysProcessingOpen = false;
		wayTagResolver.close();
		if (wayOutStream != null)
			wayOutStream.close();
		// The tile manager receives the count of ways written, not read.
		tileManager.setNumberOfWays(nWaysWritten);
		if (nWaysRead != 0)
			log.info(Utils.DF(nWaysWritten) + " of " + Utils.DF(nWaysRead) + " ways extracted - " + Utils.MB());
	}

	@Override
	public void closeRelationProcessing()
	{
		relationsProcessingOpen = false;
		relationTagResolver.close();
		if (relationOutStream != null)
			relationOutStream.close();
		tileManager.setNumberOfRelations(nRelationsWritten);
		// Logged even when no relations were read.
		log.info(Utils.DF(nRelationsWritten) + " of " + Utils.DF(nRelationsRead) + " relations extracted - " + Utils.MB());
	}

	// =======================================================================

	private boolean validateRestrictionMembers()
	{
		// Bits: 1 from role, 2 via role, 4 to role, 8 any node member, 16 any way member. From
		// way, via node, to way gives 1|16|2|8|4 = 31 and passes; from, via and to all as ways
		// gives 23 and fails. The bits are ORed independently, so a role and a type need not
		// belong to the same member.
		int expectedFlags = 31;
		int actualFlags = 0;

		for (OsmRelation.Member member : relationHolder.getMembers())
		{
			switch (member.getRole())
			{
				case OsmRelation.MEMBER_ROLE_FROM:
					actualFlags |= 1;
					break;
				case OsmRelation.MEMBER_ROLE_TO:
					actualFlags |= 4;
					break;
				case OsmRelation.MEMBER_ROLE_VIA:
					actualFlags |= 2;
					break;
				default:
					break;
			}

			switch (member.getType())
			{
				case OsmRelation.MEMBER_TYPE_NODE:
					actualFlags |= 8;
					break;
				case OsmRelation.MEMBER_TYPE_WAY:
					actualFlags |= 0x10;
					break;
				default:
					break;
			}

		}

		return actualFlags == expectedFlags;
	}

	/**
	 * Must run after ways and relations are closed, because only then does ndRefSet hold every
	 * reference.
	 */
	private void tileNodesAsPostprocess()
	{
		if (ndRefSet != null)
		{
			log.progress("Building set of referenced NodeIds");
			ndRefSet.shrinkToSet();
			log.info("Postprocessing " + Utils.DF(ndRefSet.getSize()) + " referenced nodes");
		}
		else
		{
			log.info("Postprocessing nodes");
		}
		final InStream inStream = new InStreamDisk(nodeRawFile);
		// Skips the type-id byte written when the temp file was opened in onNode.
		inStream.readByte(); // varTypeId
		long n = 0;
		while (true)
		{
			if (inStream.isEof())
			{
				break;
			}
			nodeHolder.readFromStream(inStream);
			// With no ref set, every buffered valid node is tiled.
			if (null != ndRefSet)
			{
				if (!ndRefSet.contains(nodeHolder.getId()))
				{
					continue;
				}
			}
			tileManager.tileNode(nodeHolder);
			n++;
			if (n % 100000 == 0)
				log.progress(Utils.DF(n) + " nodes tiled.");
		}
		inStream.close();
		log.info(Utils.DF(n) + " nodes tiled.");
		if (ndRefSet != null)
			ndRefSet.clear();
		tileManager.closeNodeTiling();
	}

	@Override
	public void close()
	{
		// Published so later stages in the same JVM can read the highest ids; maxRelationId is not
		// written back.
		System.setProperty(SYSPROP_NODE_ID_MAX, "" + maxNodeId);
		System.setProperty(SYSPROP_WAY_ID_MAX, "" + maxWayId);
		if (nRelationsRead == 0)
		{
			log.warn("OSM-Source does not contain Relations");
			// onRelation(0) creates and opens the relation file, so downstream stages find it; it
			// adds relationIdOffset, does not count as read, and leaves relationsProcessingOpen
			// true so closeRelationProcessing closes it.
			onRelation(0); // opens the relation output anyway
		}
		if (nodesProcessingOpen)
			closeNodeProcessing();
		if (waysProcessingOpen)
			closeWayProcessing();
		if (relationsProcessingOpen)
			closeRelationProcessing();
		if (extractLevelRefIds)
		{
			bridgesOutStream.close();
			tunnelsOutStream.close();
		}
		// nodeRawFile is null if no node was seen, so the postprocess is skipped then.
		if (!preFilterDisabled && nodeRawFile != null)
			tileNodesAsPostprocess();
		// Tiles are written only after every node has been tiled, then the temp node file is
		// deleted.
		tileManager.writeToFile();
		if (nodeRawFile != null)
			nodeRawFile.delete();
	}

}
