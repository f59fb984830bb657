/*
 * Holds one OSM relation: id, clazz, flags, name, an invalid mark and an ordered list of members,
 * each a type, referenced id and role coded as bytes. Unlike OsmNode, the setters keep no flag
 * bits. Instead, writeToStreamWithoutMembers builds the header byte at write time from which
 * fields are non-zero or non-empty. The full stream form appends a member count and the members
 * after that header part. Each write method must be paired with its matching read method, because
 * the two layouts differ.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

import java.util.ArrayList;
import java.util.List;

public class OsmRelation implements OsmObject<OsmRelation> {

    /**
     * Header bits are built only inside writeToStreamWithoutMembers. INVALID carries the invalid
     * mark itself; the others say which fields follow.
     */
    private static final int INTERN_FLAG_HASCLAZZ = 0b00000001;
    private static final int INTERN_FLAG_HASFLAGS = 0b00000010;
    private static final int INTERN_FLAG_HASNAME = 0b00000100;
    private static final int INTERN_FLAG_INVALID = 0b00001000;

    /**
     * Codes that addMember(String, long, String) assigns; 0 stands for any text it does not
     * recognise.
     */
    public static final byte MEMBER_TYPE_UNKNOWN = 0x00;
    public static final byte MEMBER_TYPE_NODE = 0x01;
    public static final byte MEMBER_TYPE_WAY = 0x02;
    public static final byte MEMBER_TYPE_RELATION = 0x03;

    public static final byte MEMBER_ROLE_UNKNOWN = 0x00;
    public static final byte MEMBER_ROLE_FROM = 0x01;
    public static final byte MEMBER_ROLE_TO = 0x02;
    public static final byte MEMBER_ROLE_VIA = 0x03;
    public static final byte MEMBER_ROLE_FORWARD = 0x04;
    public static final byte MEMBER_ROLE_BACKWARD = 0x05;
    public static final byte MEMBER_ROLE_OUTER = 0x06;
    public static final byte MEMBER_ROLE_INNER = 0x07;

    /**
     * Both constructors are private, so members are made only by addMember and readFromStream. On
     * the stream each member takes a fixed 10 bytes: type byte, full 8-byte ref, role byte.
     */
    public static class Member implements Var<Member> {
        private byte type;
        private long ref;
        private byte role;

        private Member() {
        }

        public byte getType() {
            return type;
        }

        public long getRef() {
            return ref;
        }

        public byte getRole() {
            return role;
        }

        private Member(byte type, long ref, byte role) {
            this.type = type;
            this.ref = ref;
            this.role = role;
        }

        @Override
        public String toString() {
            return "Type:" + this.type + " Ref:" + this.ref + " Role:" + this.role;
        }

        @Override
        public Member readFromStream(InStream inStream) {
            type = inStream.readByte();
            ref = inStream.readLong();
            role = inStream.readByte();
            return this;
        }

        @Override
        public void writeToStream(OutStream outStream) {
            outStream.writeByte(type);
            outStream.writeLong(ref);
            outStream.writeByte(role);
        }
    }

    private long id;
    private byte clazz;
    private int flags;
    private boolean invalid;
    private VarString name;
    /**
     * Created once with the object and reused. clear empties it rather than replacing it, so a
     * list obtained earlier from getMembers also sees the clearing.
     */
    private List<Member> members = new ArrayList<Member>();

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public byte getClazz() {
        return this.clazz;
    }

    @Override
    public VarString getName() {
        return this.name;
    }

    @Override
    public int getFlags() {
        return this.flags;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setClazz(byte clazz) {
        this.clazz = clazz;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setName(VarString name) {
        this.name = name;
    }

    /**
     * Returns the internal list itself, so changes made by callers change the relation and what
     * writeToStream emits.
     */
    public List<Member> getMembers() {
        return this.members;
    }

    protected void addMember(byte type, long refId, byte role) {
        this.members.add(new Member(type, refId, role));
    }

    /**
     * Matching uses equals on the literal, so a null or unknown type or role yields the UNKNOWN
     * code instead of failing. Matching is case sensitive. For example, ("way", 42, "outer") adds
     * type 2, ref 42, role 6.
     */
    public void addMember(String strType, long lngRef, String strRole) {
        byte memberType = MEMBER_TYPE_UNKNOWN;
        if ("node".equals(strType)) {
            memberType = MEMBER_TYPE_NODE;
        } else if ("way".equals(strType)) {
            memberType = MEMBER_TYPE_WAY;
        } else if ("relation".equals(strType)) {
            memberType = MEMBER_TYPE_RELATION;
        }
        byte memberRole = MEMBER_ROLE_UNKNOWN;
        if ("from".equals(strRole)) {
            memberRole = MEMBER_ROLE_FROM;
        } else if ("to".equals(strRole)) {
            memberRole = MEMBER_ROLE_TO;
        } else if ("via".equals(strRole)) {
            memberRole = MEMBER_ROLE_VIA;
        } else if ("forward".equals(strRole)) {
            memberRole = MEMBER_ROLE_FORWARD;
        } else if ("backward".equals(strRole)) {
            memberRole = MEMBER_ROLE_BACKWARD;
        } else if ("outer".equals(strRole)) {
            memberRole = MEMBER_ROLE_OUTER;
        } else if ("inner".equals(strRole)) {
            memberRole = MEMBER_ROLE_INNER;
        }
        addMember(memberType, lngRef, memberRole);
    }

    public OsmRelation() {
        // Field initialisers run before this body, so members already exists when clear empties
        // it.
        clear();
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /**
     * Also resets the invalid mark and empties members; the read methods rely on this so that no
     * earlier state survives.
     */
    public void clear() {
        this.id = 0;
        this.clazz = 0;
        this.flags = 0;
        this.name = null;
        this.invalid = false;
        this.members.clear();
    }

    @Override
    public String toString() {
        String r = "Id:" + id + " Name:'" + name + "'" + " Clazz:" + clazz + " Flags:" + flags + " Valid:" + !invalid + " Members[" + this.members.size() + "]:";
        for (int i = 0; i < this.members.size(); i++) {
            r += '\n' + this.members.get(i).toString();
        }
        return r;
    }

    /**
     * Layout: id via VarNum, flag byte, then clazz, flags and name, each only when present. A name
     * that is null or has length 0 is left out and reads back as null, so an empty name does not
     * round-trip.
     */
    public void writeToStreamWithoutMembers(OutStream outStream) {
        int internFlags = 0;
        if (this.invalid) {
            internFlags |= INTERN_FLAG_INVALID;
        }
        boolean hasClazz = clazz != 0;
        if (hasClazz) {
            internFlags |= INTERN_FLAG_HASCLAZZ;
        }
        boolean hasFlags = flags != 0;
        if (hasFlags) {
            internFlags |= INTERN_FLAG_HASFLAGS;
        }
        boolean hasName = name != null && name.length() > 0;
        if (hasName) {
            internFlags |= INTERN_FLAG_HASNAME;
        }
        // The id comes before the header byte here, the reverse of OsmNode's layout.
        VarNum.writeUnsigned(this.id, outStream);
        outStream.writeByte((byte) internFlags);
        if (hasClazz) {
            outStream.writeByte(this.clazz);
        }
        if (hasFlags) {
            VarNum.writeUnsigned(this.flags, outStream);
        }
        if (hasName) {
            this.name.writeToStream(outStream);
        }
    }

    public OsmRelation readFromStreamWithoutMembers(InStream inStream) {
        // Clears first, so absent fields read as 0 or null and any previous members are dropped.
        clear();
        this.id = VarNum.readUnsigned(inStream);
        int internFlags = inStream.readByte() & 0xff;
        this.invalid = (internFlags & INTERN_FLAG_INVALID) != 0;
        if ((internFlags & INTERN_FLAG_HASCLAZZ) != 0) {
            this.clazz = inStream.readByte();
        }
        if ((internFlags & INTERN_FLAG_HASFLAGS) != 0) {
            this.flags = (int) VarNum.readUnsigned(inStream);
        }
        if ((internFlags & INTERN_FLAG_HASNAME) != 0) {
            this.name = new VarString();
            this.name.readFromStream(inStream);
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        writeToStreamWithoutMembers(outStream);
        final int membersSize = members.size();
        // The count is written as a fixed int, which readFromStream reads back with readInt;
        // members follow in list order.
        outStream.writeInt(membersSize);
        for (int i = 0; i < membersSize; i++) {
            final Member member = members.get(i);
            member.writeToStream(outStream);
        }
    }

    @Override
    public OsmRelation readFromStream(InStream inStream) {
        // The member loop appends to the list that readFromStreamWithoutMembers just emptied, so
        // with a count of 0 the relation ends with no members.
        readFromStreamWithoutMembers(inStream);
        final int membersSize = inStream.readInt();
        for (int i = 0; i < membersSize; i++) {
            members.add(new Member().readFromStream(inStream));
        }
        return this;
    }
}
