/*
 * Fetches one route through RouteClient as a Callable, for running off the main thread, and
 * returns its result unchanged. The untyped arguments are cast by kind: kind 0 holds a context and
 * two points, and any other kind holds a context, a start point and a TrackOrderFragment whose
 * dest is the end.
 */
package com.seldevan.peakhour.ui.map;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.Callable;

/** Background route fetches for the map screens. */
public final class TrailMapTask implements Callable {

    /**
     * 0 fetches a route between two LatLngs, any other value
     * fetches a route to a TrackOrderFragment's dest.
     */
    private final int kind;
    private final Object arg0;

    private final Object arg1;

    private final Object arg2;

    /**
     * For kind 0, pass the context, the start and the end, in that order; a wrong type shows up
     * only as a ClassCastException in call.
     */
    public TrailMapTask(int kind, Object arg0, Object arg1, Object arg2) {
        this.kind = kind;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /** Route from {@code from} to the fragment's destination. */
    public TrailMapTask(TrackOrderFragment fragment, Context context, LatLng from) {
        this.kind = 2;
        this.arg2 = fragment;
        this.arg0 = context;
        this.arg1 = from;
    }

    @Override
    public final Object call() throws Exception {
        switch (this.kind) {
            case 0: {
                Context app = (Context) this.arg0;
                LatLng from = (LatLng) this.arg1;
                LatLng to = (LatLng) this.arg2;
                return RouteClient.fetch(app, from.latitude, from.longitude, to.latitude, to.longitude);
            }
            default: {
                // dest is read when call runs on the background thread, not when the task is
                // built.
                TrackOrderFragment fragment = (TrackOrderFragment) this.arg2;
                Context app = (Context) this.arg0;
                LatLng from = (LatLng) this.arg1;
                return RouteClient.fetch(app, from.latitude,
                        from.longitude, fragment.dest.latitude, fragment.dest.longitude);
            }
        }
    }
}
