package com.seldevan.peakhour.ui.map;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.Supplier;
import com.seldevan.peakhour.ui.common.Format;

import java.util.List;

/** Routes as the map screens show them: the card texts and the two polylines of a route. */
public final class Routes {

    /** A route ready to show: its points, the ETA text and the road distance text. */
    public static final class Trip {
        public final List<LatLng> points;
        public final String durationText;
        public final String distanceText;
        final int color;

        Trip(List<LatLng> points, String durationText, String distanceText, int color) {
            this.points = points;
            this.durationText = durationText;
            this.distanceText = distanceText;
            this.color = color;
        }
    }

    /** Route from a point to the store, or null when none could be fetched. Blocks. */
    public static Trip compute(Context ctx, double fromLat, double fromLng, Supplier store) {
        try {
            return of(ctx, RouteClient.fetch(ctx, fromLat, fromLng, store.lat, store.lng));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whole minutes, at least 1: 20 s gives "1 min", 4530 s gives 76 min, shown as "1 h 16 min";
     * the distance as map_route_dist.
     */
    public static Trip of(Context ctx, RouteClient.Route route) {
        int mins = Math.max(1, Math.round(route.seconds / 60f));
        String eta = mins < 60 ? mins + " min" : mins / 60 + " h " + mins % 60 + " min";
        return new Trip(route.points, eta,
                ctx.getString(R.string.map_route_dist, Format.distance(route.meters / 1000.0)),
                ctx.getColor(R.color.primary));
    }

    /** Opaque white 22 px casing, drawn under the line. */
    public static PolylineOptions casingOptions(Trip trip) {
        return new PolylineOptions().addAll(trip.points).color(Color.WHITE).width(22f).zIndex(1f)
                .startCap(new RoundCap()).endCap(new RoundCap()).jointType(JointType.ROUND);
    }

    /** 13 px line in the primary colour. */
    public static PolylineOptions lineOptions(Trip trip) {
        return new PolylineOptions().addAll(trip.points).color(trip.color).width(13f).zIndex(2f)
                .startCap(new RoundCap()).endCap(new RoundCap()).jointType(JointType.ROUND);
    }
}
