// Stand-in for Google Maps (play-services-maps) under Robolectric: a flat polyline end.
package com.google.android.gms.maps.model;

public final class ButtCap extends Cap {
}
