/*
 * Carries an error code together with the arguments of its message. The English text becomes the
 * exception message, and getLocalizedMessage formats other languages on demand from the same
 * arguments.
 */
package de.cm.osm2po.errors;

/**
 * An error of {@link Osm2poErrorEnum} with the arguments of its message. Wrapping another
 * Osm2poException keeps its error; any other throwable becomes ERR_UNEXPECTED_EXCEPTION.
 */
public class Osm2poException extends Exception {

    private final Osm2poErrorEnum error;
    private final Object[] args;

    public Osm2poException(Osm2poErrorEnum error, Object... args) {
        // The message is formatted once here in English; getLocalizedMessage formats it again with
        // the stored args.
        super(String.format(error.getMessage(LangEnum.EN), args));
        this.error = error;
        this.args = args;
    }

    public Osm2poException(Throwable cause) {
        super(cause instanceof Osm2poException ? cause.getMessage()
                : String.format(Osm2poErrorEnum.ERR_UNEXPECTED_EXCEPTION.getMessage(LangEnum.EN), cause), cause);
        // Copying error and args from a wrapped Osm2poException keeps its number and lets it be
        // localized unchanged.
        if (cause instanceof Osm2poException) {
            error = ((Osm2poException) cause).error;
            args = ((Osm2poException) cause).args;
        } else {
            error = Osm2poErrorEnum.ERR_UNEXPECTED_EXCEPTION;
            // The cause itself is the only argument, so the %s of ERR_UNEXPECTED_EXCEPTION shows
            // its toString.
            args = new Object[] {cause};
        }
    }

    public Osm2poErrorEnum getError() {
        return error;
    }

    public int getNumber() {
        return error.getNumber();
    }

    public String getLocalizedMessage(LangEnum lang) {
        // ERR_PARAMETER_INVALID with args "lat" and "x" gives "Parameter 'lat' hat einen
        // ungültigen Wert 'x'" for DE.
        return String.format(error.getMessage(lang), args);
    }
}
