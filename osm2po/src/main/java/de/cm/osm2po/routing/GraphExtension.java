package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

import java.io.File;
import java.util.Properties;

/**
 * Data appended to a graph file and loaded with the graph. Extensions are written by their
 * builders, so they only read themselves.
 */
public abstract class GraphExtension<T> implements Var<T> {

    /**
     * @param file the file the extension is read from, null if it is read from a stream only
     */
    public abstract void connect(File file, Log log, Properties props);

    public abstract void disconnect();

    @Override
    public void writeToStream(OutStream outStream) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is written by its builder");
    }
}
