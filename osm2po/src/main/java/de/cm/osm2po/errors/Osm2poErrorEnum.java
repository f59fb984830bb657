package de.cm.osm2po.errors;

/**
 * Errors with their numbers (the ordinal, so never reorder) and messages in English and German.
 * Messages may hold %s placeholders for the arguments of an {@link Osm2poException}.
 */
public enum Osm2poErrorEnum {

    OK("OK", "OK"),
    ERR_UNEXPECTED_EXCEPTION("Unexpected exception: %s", "Unerwarteter Fehler: %s"),
    ERR_TOO_MANY_REQUESTS("Too many requests, please try again later", "Zu viele Anfragen, bitte sp\u00e4ter erneut versuchen"),
    ERR_PARAMETER_INVALID("Parameter '%s' has an invalid value '%s'", "Parameter '%s' hat einen ung\u00fcltigen Wert '%s'"),
    ERR_ROUTER_NOT_FOUND("Router %s not found", "Router %s nicht gefunden"),
    ERR_ROUTE_NOT_FOUND("Route not found", "Keine Route gefunden"),
    ERR_SOURCE_NOT_FOUND("Source not found", "Start nicht gefunden"),
    ERR_TARGET_NOT_FOUND("Target not found", "Ziel nicht gefunden"),
    ERR_SOURCE_INVALID("Source invalid", "Start ung\u00fcltig"),
    ERR_TARGET_INVALID("Target invalid", "Ziel ung\u00fcltig"),
    ERR_SOURCE_TARGET_EQUAL("Source and target are equal", "Start und Ziel sind gleich"),
    ERR_TSP_VERTEX_DUPLICATE("A station is given twice", "Eine Station ist doppelt angegeben"),
    ERR_TSP_TOO_FEW_STATIONS("Too few stations", "Zu wenige Stationen"),
    ERR_TSP_NOT_FOUND("No tour found", "Keine Tour gefunden");

    private final String en;
    private final String de;

    Osm2poErrorEnum(String en, String de) {
        this.en = en;
        this.de = de;
    }

    public int getNumber() {
        return ordinal();
    }

    /**
     * @param lang null means English
     */
    public String getMessage(LangEnum lang) {
        return LangEnum.DE == lang ? de : en;
    }
}
