// Stand-in for Google Maps (play-services-maps) under Robolectric: a polyline on the map that keeps
// its settings until removed.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

/**
 * Getters read the options object live, so editing it after addPolyline alters this, unlike real
 * maps.
 */
public final class Polyline {
    private final GoogleMap map;
    private final PolylineOptions options;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public List<LatLng> getPoints() { return options.getPoints(); }
    public int getColor() { return options.getColor(); }
    public float getWidth() { return options.getWidth(); }
    public float getZIndex() { return options.getZIndex(); }
    public int getJointType() { return options.getJointType(); }
    public Cap getStartCap() { return options.getStartCap(); }
    public Cap getEndCap() { return options.getEndCap(); }
    public List<PatternItem> getPattern() { return options.getPattern(); }

    public void remove() {
        map.polylines.remove(this);
    }
}
