/*
 * A rectangular grid of bytes. It is written as two ints (rows, then cols) followed by cols bytes
 * from each row. Reading reallocates the grid to the stored size.
 */
package de.cm.osm2po.primitives;

/**
 * Bytes in rows (y) and columns (x), written as rows, cols and the rows' bytes.
 */
public class VarByteArray2D implements Var<VarByteArray2D> {

    private byte[][] rows = new byte[0][0];
    private int cols;

    public VarByteArray2D() {
    }

    /**
     * Every row gets nCols bytes.
     */
    public VarByteArray2D(int nRows, int nCols) {
        rows = new byte[nRows][nCols];
        cols = nCols;
    }

    public byte get(int y, int x) {
        // y selects the row and x the byte within it.
        return rows[y][x];
    }

    public void set(int y, int x, byte value) {
        rows[y][x] = value;
    }

    public int getSizeX() {
        return cols;
    }

    public int getSizeY() {
        return rows.length;
    }

    @Override
    public VarByteArray2D readFromStream(InStream inStream) {
        int nRows = inStream.readInt();
        cols = inStream.readInt();
        rows = new byte[nRows][cols];
        for (byte[] row : rows) {
            inStream.readBytes(row);
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(rows.length);
        outStream.writeInt(cols);
        for (byte[] row : rows) {
            // cols bytes per row, which is how many readFromStream reads back into each row.
            outStream.writeBytes(row, cols);
        }
    }
}
