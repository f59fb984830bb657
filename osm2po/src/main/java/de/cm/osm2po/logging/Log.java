/*
 * Logs through one shared default instance and a minimum level. Each labelled method passes its
 * level to write, which prints a time, a fixed-width label and the message only when that level
 * reaches the set one. Throwables are first turned into text with the first lines of their stack
 * trace.
 */
package de.cm.osm2po.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes messages to stderr, so that stdout stays free for results. Levels from 1 (data, the
 * most verbose) to 5 (error); messages below the set level are left out.
 */
public class Log {

    public static final int LEVEL_DATA = 1;
    public static final int LEVEL_DEBUG = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_WARN = 4;
    public static final int LEVEL_ERROR = 5;

    /**
     * The shared instance that std() returns.
     */
    private static final Log STD = new Log();

    /**
     * INFO by default, so data and debug messages stay out until setLevel lowers the level.
     */
    private int level = LEVEL_INFO;
    private final PrintStream out = System.err;

    public static Log std() {
        return STD;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isEnabled(int level) {
        // With the level at INFO (3), warn (4) passes and debug (2) does not.
        return level >= this.level;
    }

    /**
     * @return the throwable and at most n lines of its stack trace
     */
    public static String translateError(Throwable t, int n) {
        // The first line is the throwable's toString, that is its class and message.
        StringBuilder sb = new StringBuilder(String.valueOf(t));
        StackTraceElement[] trace = t.getStackTrace();
        // n caps the number of trace lines; an n of 0 or less gives only the first line.
        for (int i = 0; i < n && i < trace.length; i++) {
            sb.append("\n  at ").append(trace[i]);
        }
        return sb.toString();
    }

    private void write(int level, String label, String msg) {
        if (isEnabled(level)) {
            // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread
            // safe, between callers.
            String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
            // Locking on the stream keeps each line whole when several threads log at once.
            synchronized (out) {
                out.println(time + " " + label + " " + msg);
            }
        }
    }

    public void data(String msg) {
        // Labels are padded to eight characters so that the messages line up.
        write(LEVEL_DATA, "DATA    ", msg);
    }

    public void debug(String msg) {
        write(LEVEL_DEBUG, "DEBUG   ", msg);
    }

    public void progress(String msg) {
        write(LEVEL_INFO, "PROGRESS", msg);
    }

    public void info(String msg) {
        write(LEVEL_INFO, "INFO    ", msg);
    }

    public void note(String msg) {
        write(LEVEL_INFO, "NOTE    ", msg);
    }

    public void warn(String msg) {
        write(LEVEL_WARN, "WARN    ", msg);
    }

    public void bugfix(String msg) {
        write(LEVEL_WARN, "BUGFIX  ", msg);
    }

    public void error(String msg) {
        write(LEVEL_ERROR, "ERROR   ", msg);
    }

    public void error(Throwable t) {
        // error keeps 5 trace lines, while fatal keeps 20.
        error(translateError(t, 5));
    }

    public void fatal(Throwable t) {
        write(LEVEL_ERROR, "FATAL   ", translateError(t, 20));
    }
}
