package de.cm.osm2po.routing;

/**
 * The answer of the SOAP findRoute: the route and the error level (0 = OK) with its message.
 */
public class RoutingResult {

    private RoutingResultSegment[] route;
    private int errorLevel;
    private String errorMessage;

    public RoutingResultSegment[] getRoute() {
        return route;
    }

    public void setRoute(RoutingResultSegment[] route) {
        this.route = route;
    }

    public int getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(int errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
