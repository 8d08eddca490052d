package com.seldevan.peakhour.ui.map;

import java.util.ArrayList;

/** A fetched route. */
public final class RouteClient$Route {
    public final ArrayList points;

    /**
     * Route length in meters and travel time in seconds, as given.
     */
    public final int meters;
    public final int seconds;

    public RouteClient$Route(ArrayList p, int m, int s) {
        points = p;
        meters = m;
        seconds = s;
    }
}
