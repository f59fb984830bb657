/*
 * A byte array written as a VarNum-coded length followed by the raw bytes; reading allocates a new
 * array of the stored length.
 */
package de.cm.osm2po.primitives;

public class VarByteArray implements Var<VarByteArray> {

    private byte[] bytes = new byte[0];

    @Override
    public VarByteArray readFromStream(InStream inStream) {
        bytes = new byte[(int) VarNum.readUnsigned(inStream)];
        inStream.readBytes(bytes);
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        VarNum.writeUnsigned(bytes.length, outStream);
        outStream.writeBytes(bytes, bytes.length);
    }
}
