/*
 * Holds one relation's id, clazz, flags and name together with a member's role byte. Both stream
 * methods use the order id, clazz, flags, name, role, and must keep it.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

/**
 * A relation as seen from one of its member ways: its id, clazz, flags, name and the way's role.
 */
public class Membership implements Var<Membership> {

    private long id;
    private byte clazz;
    private int flags;
    private VarString name;
    private byte role;

    public Membership() {
    }

    public Membership(OsmRelation relation, byte role) {
        this.id = relation.getId();
        this.clazz = relation.getClazz();
        this.flags = relation.getFlags();
        this.name = relation.getName();
        this.role = role;
    }

    public long getId() {
        return id;
    }

    public byte getClazz() {
        return clazz;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * @return the name, may be null
     */
    public VarString getName() {
        return name;
    }

    public byte getRole() {
        return role;
    }

    @Override
    public Membership readFromStream(InStream is) {
        id = VarNum.readUnsigned(is);
        clazz = is.readByte();
        // The cast back to int restores the written 32-bit pattern, negative flags included.
        flags = (int) VarNum.readUnsigned(is);
        name = new VarString().readFromStream(is);
        // An empty name on the stream stands for no name, so getName returns null rather than an
        // empty string.
        if (name.isEmpty()) {
            name = null;
        }
        role = is.readByte();
        return this;
    }

    @Override
    public void writeToStream(OutStream os) {
        VarNum.writeUnsigned(id, os);
        os.writeByte(clazz);
        // Masking gives the unsigned 32-bit value of flags, so -1 is written as 4294967295 rather
        // than as a negative long.
        VarNum.writeUnsigned(flags & 0xffffffffL, os);
        new VarString(null == name ? null : name.toString()).writeToStream(os);
        os.writeByte(role);
    }
}
