package com.seldevan.peakhour.ui.map;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.ResultCallback;

import java.util.Arrays;
import java.util.List;

/** Route reply of the trail map (store to user): draws it, or a straight line when it failed. */
public final class TrailRouteCallback implements ResultCallback<Object> {

    private final TrailMapFragment fragment;
    /** The fragment's routeToken when the request started; a newer request drops this reply. */
    private final int token;
    private final LatLng dest, user;

    public TrailRouteCallback(TrailMapFragment fragment, int token, LatLng dest, LatLng user) {
        this.fragment = fragment;
        this.token = token;
        this.dest = dest;
        this.user = user;
    }

    private boolean stale() {
        return token != fragment.routeToken || fragment.map == null || !fragment.isAdded();
    }

    @Override
    public void onSuccess(Object result) {
        if (stale()) return;
        Routes.Trip trip = Routes.of(fragment.requireContext(), (RouteClient.Route) result);
        fragment.casing = fragment.map.addPolyline(Routes.casingOptions(trip));
        fragment.line = fragment.map.addPolyline(Routes.lineOptions(trip));
        fragment.tvEta.setText(trip.durationText);
        fragment.tvEta.setVisibility(View.VISIBLE);
        fragment.tvSub.setText(trip.distanceText);
        fragment.fit(trip.points);
    }

    /** No route: a straight line from the store to the user, no ETA, the store's city again. */
    @Override
    public void onError(String message) {
        if (stale()) return;
        List<LatLng> pts = Arrays.asList(dest, user);
        fragment.line = fragment.map.addPolyline(new PolylineOptions().addAll(pts)
                .color(fragment.requireContext().getColor(R.color.primary)).width(10f));
        fragment.tvEta.setVisibility(View.GONE);
        fragment.tvSub.setText(fragment.store.city);
        fragment.fit(pts);
    }
}
