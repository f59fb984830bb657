/*
 * Wraps a String that readFromStream replaces, so the object itself can change; a null string
 * becomes "". It is stored as a VarNum-coded byte length followed by UTF-8 bytes. equals, hashCode
 * and compareTo use the String, so instances work as map keys and sort like Strings.
 */
package de.cm.osm2po.primitives;

import java.nio.charset.StandardCharsets;

/**
 * A mutable string, written as its UTF-8 length and bytes. Null is taken as empty.
 */
public class VarString implements Var<VarString>, Comparable<VarString> {

    public static final VarString EMPTY = new VarString();

    private String s;

    public VarString() {
        this(null);
    }

    public VarString(String s) {
        this.s = null == s ? "" : s;
    }

    public int length() {
        return s.length();
    }

    public boolean isEmpty() {
        return s.isEmpty();
    }

    public VarString toLowerCase() {
        return new VarString(s.toLowerCase());
    }

    public boolean startsWith(VarString prefix) {
        return s.startsWith(prefix.s);
    }

    public VarString[] split(char separator) {
        // Quoting makes the separator literal rather than a regex; limit -1 keeps trailing empty
        // parts, so "a,,b," split on ',' gives four parts.
        String[] parts = s.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
        VarString[] vs = new VarString[parts.length];
        for (int i = 0; i < parts.length; i++) {
            vs[i] = new VarString(parts[i]);
        }
        return vs;
    }

    @Override
    public int compareTo(VarString that) {
        return s.compareTo(that.s);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VarString && s.equals(((VarString) obj).s);
    }

    @Override
    public int hashCode() {
        return s.hashCode();
    }

    @Override
    public String toString() {
        return s;
    }

    @Override
    public VarString readFromStream(InStream inStream) {
        byte[] buf = new byte[(int) VarNum.readUnsigned(inStream)];
        inStream.readBytes(buf);
        s = new String(buf, StandardCharsets.UTF_8);
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        byte[] buf = s.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not chars; a character outside ASCII takes two or more
        // bytes.
        VarNum.writeUnsigned(buf.length, outStream);
        outStream.writeBytes(buf, buf.length);
    }
}
