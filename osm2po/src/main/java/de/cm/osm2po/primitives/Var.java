package de.cm.osm2po.primitives;

/**
 * A value that reads itself from and writes itself to a stream. Classes written with a type byte
 * are registered in {@link VarTypeDesk}.
 */
public interface Var<T> {

    T readFromStream(InStream inStream);

    void writeToStream(OutStream outStream);
}
