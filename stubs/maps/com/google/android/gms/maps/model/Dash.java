// Stand-in for Google Maps (play-services-maps) under Robolectric: a dash in a stroke pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        this.length = length;
    }
}
