/*
 * Holds one OSM node: a coordinate inherited from LatLon plus an optional id, clazz, flags, name
 * and extra Var value. Each setter keeps a bit in internFlags in step with its field.
 * writeToStream emits the coordinate, that flag byte, and then only the fields whose bits are on,
 * in a fixed order that readFromStream mirrors. Static helpers pack a level of 0 to 3 into the top
 * two bits of a node id.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

/**
 * Position plus some content.
 */
public class OsmNode extends LatLon implements OsmObject<LatLon> {

    /**
     * Bits of internFlags. The five HAS_ bits tell the stream code which optional fields follow
     * the header byte. The level-crossing and barrier bits carry their value in the byte itself,
     * with no payload. All fit in the low seven bits, so the byte cast in writeToStream loses
     * none.
     */
    private static final int INTERN_FLAG_NULL = 0b00000000;
    private static final int INTERN_FLAG_HAS_ID = 0b00000001;
    private static final int INTERN_FLAG_HAS_CLAZZ = 0b00000010;
    private static final int INTERN_FLAG_HAS_FLAGS = 0b00000100;
    private static final int INTERN_FLAG_HAS_NAME = 0b00001000;
    private static final int INTERN_FLAG_HAS_ANY = 0b00010000;
    private static final int INTERN_FLAG_LEVELCROSSING = 0b00100000;
    private static final int INTERN_FLAG_BARRIER = 0b01000000;

    //Mask to extract z-Levels from id
    private static final int IDBITS = 62;
    /**
     * IDMASK keeps the low 62 bits (all ones >>> 2), so the top two bits of an id are free for a
     * level of at most MAXLEVEL, 3.
     */
    private static final long IDMASK = 0xffffffffffffffffL >>> 2;
    private static final long MAXLEVEL = (0b11L);

    private long id;
    private byte clazz;
    private int flags;
    /**
     * Change this only through the setters, so that it matches the fields; writeToStream relies on
     * it to decide what to emit.
     */
    private int internFlags;
    private VarString name;
    private Var<?> any;
    /**
     * Not written by writeToStream and not read back; clear resets it to 0.
     */
    private transient int index;

    public OsmNode() {
    }

    public OsmNode(double lat, double lon) {
        setLatLon(lat, lon);
        clazz = 0;
        flags = 0;
    }

	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}

    /**
     * Stores the level in the upper two bits of the id.
     * @param nodeId OSM-Id
     * @param level Level, at most 3.
     * @return Id with the level set.
     */
    public static long setIdLevel(long nodeId, long level) {
        // Levels above 3 would not fit in the two free bits and are refused.
        if (level > MAXLEVEL) {
            throw new IllegalArgumentException("MaxValue for Level is" + MAXLEVEL);
        }
        // Clears any level already present before ORing in the new one; for example, setIdLevel(5,
        // 2) gives 5 | (2 << 62), which is 0x8000000000000005.
        long newId = (nodeId & IDMASK);
        return newId | (level << IDBITS);
    }

    /**
     * True, if the given id contains a level.
     * @param nodeId OSM-Id
     * @return True, if the given id contains a level.
     */
    public static boolean hasIdLevel(long nodeId) {
        // Keeps only the top two bits, so any id with either of them set, including every negative
        // long, reports a level.
        nodeId = nodeId & (~IDMASK);
        return nodeId != 0;
    }

    /**
     * Returns the unique id of this node.
     * @return Unique OSM-Id.
     */
    @Override
    public long getId() {
        return id;
    }

    /**
     * Returns the clazz of this node.
     * @return Clazz, 0 if not set.
     */
    @Override
    public byte getClazz() {
        return clazz;
    }

    /**
     * Returns the name.
     * @return May be null.
     */
    @Override
    public VarString getName() {
        return name;
    }

    /**
     * Returns the flags of this node.
     * @return Flags, 0 if not set.
     */
    @Override
    public int getFlags() {
        return flags;
    }

    /**
     * Returns additional unspecified content.
     * @return May be null.
     */
    public Var<?> getAny() {
        return any;
    }

    public boolean isLevelCrossing() {
        return (this.internFlags & INTERN_FLAG_LEVELCROSSING) != 0;
    }

    public boolean isBarrier() {
    	return (this.internFlags & INTERN_FLAG_BARRIER) != 0;
    }
    
    /**
     * An id of 0 clears the HAS_ID bit, so no id is written and it reads back as 0 through clear.
     */
    public void setId(long id) {
        if (id != 0L) {
            internFlags |= INTERN_FLAG_HAS_ID;
        } else {
            internFlags &= ~INTERN_FLAG_HAS_ID;
        }
        this.id = id;
    }

    public void setClazz(byte clazz) {
        if (clazz != 0) {
            internFlags |= INTERN_FLAG_HAS_CLAZZ;
        } else {
            internFlags &= ~INTERN_FLAG_HAS_CLAZZ;
        }
        this.clazz = clazz;
    }

    public void setFlags(int flags) {
        if (flags != 0) {
            internFlags |= INTERN_FLAG_HAS_FLAGS;
        } else {
            internFlags &= ~INTERN_FLAG_HAS_FLAGS;
        }
        this.flags = flags;
    }

    /**
     * A null name clears its bit, and writeToStream touches name only while that bit is on.
     */
    public void setName(VarString name) {
        if (name != null) {
            internFlags |= INTERN_FLAG_HAS_NAME;
        } else {
            internFlags &= ~INTERN_FLAG_HAS_NAME;
        }
        this.name = name;
    }

    public void setAny(Var<?> any) {
        if (any != null) {
            internFlags |= INTERN_FLAG_HAS_ANY;
        } else {
            internFlags &= ~INTERN_FLAG_HAS_ANY;
        }
        this.any = any;
    }

    public void setLevelCrossing(boolean isLevelCrossing) {
        internFlags &= ~INTERN_FLAG_LEVELCROSSING;
        if (isLevelCrossing) {
            internFlags |= INTERN_FLAG_LEVELCROSSING;
        }
    }

    public void setBarrier(boolean isBarrier) {
    	internFlags &= ~INTERN_FLAG_BARRIER;
    	if (isBarrier) {
    		internFlags |= INTERN_FLAG_BARRIER;
    	}
    }
    
    /**
     * Resets every field including internFlags. readFromStream relies on this, so optional fields
     * absent from the stream end up 0 or null.
     */
    public void clear() {
        id = 0;
        coord = Long.MIN_VALUE;
        clazz = 0;
        flags = 0;
        name = null;
        any = null;
        internFlags = 0;
        index = 0;
    }

    /**
     * ORing in HAS_ID and comparing with HAS_ID is true only when no other bit is set. An id alone
     * still counts, while any clazz, flags, name, extra value, crossing or barrier makes it false.
     */
    public boolean isLatLonOnly() {
        return (this.internFlags | INTERN_FLAG_HAS_ID) == INTERN_FLAG_HAS_ID;
    }

    @Override
    public String toString() {
        return "Id:" + id
                + " Clazz:" + clazz + " Flags:" + flags
                + " Name:" + (name != null ? "'" + name + "'" : "null")
                + " InternFlags:" + internFlags
                + " Any:" + any
                + " LatLon:" + super.toString();
    }

    @Override
    public void writeToStream(OutStream outStream) {
        // Layout: 8-byte coord, flag byte, then id, clazz, flags, name and typed extra value, each
        // only if its bit is set; readFromStream must read in this same order.
        outStream.writeLong(this.coord);
        outStream.writeByte((byte) internFlags);
        if ((INTERN_FLAG_HAS_ID & internFlags) != 0) {
            VarNum.writeUnsigned(this.id, outStream);
        }
        if ((INTERN_FLAG_HAS_CLAZZ & internFlags) != 0) {
            outStream.writeByte(this.clazz);
        }
        if ((INTERN_FLAG_HAS_FLAGS & internFlags) != 0) {
            VarNum.writeUnsigned(this.flags, outStream);
        }
        if ((INTERN_FLAG_HAS_NAME & internFlags) != 0) {
            name.writeToStream(outStream);
        }
        if ((INTERN_FLAG_HAS_ANY & internFlags) != 0) {
            // Writing the type id first lets readFromStream create a matching Var instance through
            // VarTypeDesk.newInstanceOf before reading its content.
            outStream.writeByte(VarTypeDesk.typeIdOf(any));
            any.writeToStream(outStream);
        }
    }

    @Override
    public OsmNode readFromStream(InStream inStream) {
        clear();
        this.coord = inStream.readLong();
        this.internFlags = inStream.readByte() & 0xff;
        if ((this.internFlags & INTERN_FLAG_HAS_ID) != 0) {
            this.id = VarNum.readUnsigned(inStream);
        }
        if ((this.internFlags & INTERN_FLAG_HAS_CLAZZ) != 0) {
            this.clazz = inStream.readByte();
        }
        if ((this.internFlags & INTERN_FLAG_HAS_FLAGS) != 0) {
            this.flags = (int) VarNum.readUnsigned(inStream);
        }
        if ((this.internFlags & INTERN_FLAG_HAS_NAME) != 0) {
            this.name = new VarString();
            this.name.readFromStream(inStream);
        }
        if ((this.internFlags & INTERN_FLAG_HAS_ANY) != 0) {
            final byte anyType = inStream.readByte();
            any = VarTypeDesk.newInstanceOf(anyType);
            any.readFromStream(inStream);
        }
        return this;
    }
}
