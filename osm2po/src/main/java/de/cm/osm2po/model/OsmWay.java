/*
 * Holds one way's attributes and its ordered node id refs, with boolean properties packed into the
 * bits field. Its stream form is an attribute part followed by a ref part. Subclasses reuse
 * writeAttributesToStream and readAttributesFromStream and append their own data, so they share
 * the attribute layout. One instance can be reused for many ways, because readAttributesFromStream
 * calls clear first.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.util.Arrays;

/**
 * A raw way: its attributes and the ids of its nodes.
 */
public class OsmWay implements OsmObject<OsmWay> {

    /**
     * These masks must fit one byte, because bits is written as a single byte; the highest here is
     * 64, which leaves 128 free, and Way uses it.
     */
    private static final int INVALID = 1, ONEWAY = 2, ROUNDABOUT = 4, BRIDGE = 8, TUNNEL = 16,
            POLYGON = 32, SHUTTLETRAIN = 64;

    private long id;
    private byte clazz;
    private int flags;
    private int kmh;
    private int value;
    private int bits;
    private VarString name;
    private VarString meta;
    private Var<?> any;
    /**
     * Starts with room for 16 refs and doubles when full; nRefs, not the array length, counts the
     * valid entries.
     */
    private long[] refs = new long[16];
    private int nRefs;

    /**
     * Resets the fields to their defaults but keeps the refs array, so later addRef calls
     * overwrite the old entries.
     */
    public void clear() {
        id = 0;
        clazz = 0;
        flags = kmh = value = bits = nRefs = 0;
        name = meta = null;
        any = null;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public byte getClazz() {
        return clazz;
    }

    public void setClazz(byte clazz) {
        this.clazz = clazz;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * @return the name, never null
     */
    @Override
    public VarString getName() {
        // A null name is written as an empty VarString, so after a round trip it comes back empty,
        // not null.
        return null == name ? VarString.EMPTY : name;
    }

    public void setName(VarString name) {
        this.name = name;
    }

    public VarString getMeta() {
        return meta;
    }

    public void setMeta(VarString meta) {
        this.meta = meta;
    }

    public void setAny(Var<?> any) {
        this.any = any;
    }

    public int getKmh() {
        return kmh;
    }

    public void setKmh(int kmh) {
        this.kmh = kmh;
    }

    public void setValue(int value) {
        this.value = value;
    }

    protected int getBits() {
        return bits;
    }

    protected void setBit(int bit, boolean on) {
        // Sets or clears only the given mask; for example, bits 6 with setBit(2, false) becomes 4.
        bits = on ? bits | bit : bits & ~bit;
    }

    public boolean isInvalid() {
        return (bits & INVALID) != 0;
    }

    public void setInvalid(boolean b) {
        setBit(INVALID, b);
    }

    public boolean isOneWay() {
        return (bits & ONEWAY) != 0;
    }

    public void setOneWay(boolean b) {
        setBit(ONEWAY, b);
    }

    public void setRoundabout(boolean b) {
        setBit(ROUNDABOUT, b);
    }

    public boolean isBridge() {
        return (bits & BRIDGE) != 0;
    }

    public void setBridge(boolean b) {
        setBit(BRIDGE, b);
    }

    public boolean isTunnel() {
        return (bits & TUNNEL) != 0;
    }

    public void setTunnel(boolean b) {
        setBit(TUNNEL, b);
    }

    public void setPolygon(boolean b) {
        setBit(POLYGON, b);
    }

    public void setShuttleTrain(boolean b) {
        setBit(SHUTTLETRAIN, b);
    }

    /**
     * @throws IllegalArgumentException for a ref that repeats the one before
     */
    public void addRef(long nodeRef) {
        // Only a repeat of the ref just before is refused; a ref equal to an earlier one that is
        // not adjacent is accepted, as in a closed ring A, B, C, A.
        if (nRefs > 0 && refs[nRefs - 1] == nodeRef) {
            throw new IllegalArgumentException("Way " + id + " repeats node " + nodeRef);
        }
        if (nRefs == refs.length) {
            refs = Arrays.copyOf(refs, nRefs * 2);
        }
        refs[nRefs++] = nodeRef;
    }

    public int getRefsSize() {
        return nRefs;
    }

    public long getRef(int index) {
        return refs[index];
    }

    /**
     * Reverses only the refs; bits such as oneway stay as they are.
     */
    public void reverse() {
        for (int i = 0, j = nRefs - 1; i < j; i++, j--) {
            long tmp = refs[i];
            refs[i] = refs[j];
            refs[j] = tmp;
        }
    }

    /**
     * Writes all but the refs.
     */
    protected void writeAttributesToStream(OutStream os) {
        VarNum.writeUnsigned(id, os);
        os.writeByte(clazz);
        // Only the low eight bits of bits reach the stream.
        os.writeByte((byte) bits);
        VarNum.writeUnsigned(flags & 0xffffffffL, os);
        VarNum.writeUnsigned(kmh, os);
        os.writeInt(value);
        getName().writeToStream(os);
        (null == meta ? VarString.EMPTY : meta).writeToStream(os);
        // any is written as a type id byte followed by its own data, and TYPE_NULL alone stands
        // for null, so the reader knows which class to create.
        if (null == any) {
            os.writeByte(VarTypeDesk.TYPE_NULL);
        } else {
            os.writeByte(VarTypeDesk.typeIdOf(any));
            any.writeToStream(os);
        }
    }

    protected void readAttributesFromStream(InStream is) {
        clear();
        id = VarNum.readUnsigned(is);
        clazz = is.readByte();
        // The mask undoes sign extension, so the bit 128 reads back as 128 rather than as a
        // negative int.
        bits = is.readByte() & 0xff;
        flags = (int) VarNum.readUnsigned(is);
        kmh = (int) VarNum.readUnsigned(is);
        value = is.readInt();
        // After reading, name and meta are set objects; a value written as missing comes back
        // empty rather than null.
        name = new VarString().readFromStream(is);
        meta = new VarString().readFromStream(is);
        byte anyType = is.readByte();
        if (anyType != VarTypeDesk.TYPE_NULL) {
            any = VarTypeDesk.newInstanceOf(anyType);
            any.readFromStream(is);
        }
    }

    @Override
    public void writeToStream(OutStream os) {
        writeAttributesToStream(os);
        VarNum.writeUnsigned(nRefs, os);
        for (int i = 0; i < nRefs; i++) {
            VarNum.writeUnsigned(refs[i], os);
        }
    }

    @Override
    public OsmWay readFromStream(InStream is) {
        readAttributesFromStream(is);
        int n = (int) VarNum.readUnsigned(is);
        for (int i = 0; i < n; i++) {
            // Because refs go through addRef, a stream with a ref that repeats the one before it
            // throws IllegalArgumentException.
            addRef(VarNum.readUnsigned(is));
        }
        return this;
    }
}
