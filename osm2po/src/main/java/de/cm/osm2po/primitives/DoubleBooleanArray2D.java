/*
 * Streams two BooleanArray2D planes back to back, first and then second, so reading must follow
 * the same order as writing.
 */
package de.cm.osm2po.primitives;

/**
 * Two bit planes of the same size.
 */
public class DoubleBooleanArray2D implements Var<DoubleBooleanArray2D> {

    /**
     * Both planes start empty and are refilled in place by readFromStream.
     */
    private BooleanArray2D first = new BooleanArray2D();
    private BooleanArray2D second = new BooleanArray2D();

    @Override
    public DoubleBooleanArray2D readFromStream(InStream inStream) {
        first.readFromStream(inStream);
        second.readFromStream(inStream);
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        first.writeToStream(outStream);
        second.writeToStream(outStream);
    }
}
