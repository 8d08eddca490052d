// Stand-in for Google Maps (play-services-maps) under Robolectric: an element of a stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {
    }
}
