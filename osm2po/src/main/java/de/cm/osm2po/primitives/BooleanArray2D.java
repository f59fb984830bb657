/*
 * Streams an array of BooleanArray rows as a fixed four-byte row count, followed by each row's own
 * byte count and bytes.
 */
package de.cm.osm2po.primitives;

/**
 * Rows of bits.
 */
public class BooleanArray2D implements Var<BooleanArray2D> {

    private BooleanArray[] rows = new BooleanArray[0];

    @Override
    public BooleanArray2D readFromStream(InStream inStream) {
        // A negative count read here makes the array creation throw NegativeArraySizeException.
        rows = new BooleanArray[inStream.readInt()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new BooleanArray().readFromStream(inStream);
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(rows.length);
        for (BooleanArray row : rows) {
            row.writeToStream(outStream);
        }
    }
}
