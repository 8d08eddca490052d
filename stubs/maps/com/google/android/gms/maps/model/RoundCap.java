// Stand-in for Google Maps (play-services-maps) under Robolectric: a round polyline end.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
