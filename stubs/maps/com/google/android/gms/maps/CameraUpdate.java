// Stand-in for Google Maps (play-services-maps) under Robolectric: a camera move, kept as data.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    /** Centre and zoom (newLatLngZoom), or null. */
    public final LatLng target;
    public final float zoom;
    /** Bounds and padding in px (newLatLngBounds), or null. */
    public final LatLngBounds bounds;
    public final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    @Override
    public String toString() {
        return bounds != null ? "bounds " + bounds + " padding " + padding : "target " + target + " zoom " + zoom;
    }
}
