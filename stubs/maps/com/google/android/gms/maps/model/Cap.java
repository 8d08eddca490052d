// Stand-in for Google Maps (play-services-maps) under Robolectric: a polyline end cap.
package com.google.android.gms.maps.model;

public class Cap {
    protected Cap() {
    }
}
