// Stand-in for Google Maps (play-services-maps) under Robolectric: the map's UI switches.
package com.google.android.gms.maps;

/**
 * Zoom controls start off here, where real maps start them on.
 */
public final class UiSettings {
    private boolean zoomControls, mapToolbar = true, compass = true, rotateGestures = true;

    public boolean isZoomControlsEnabled() { return zoomControls; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public boolean isMapToolbarEnabled() { return mapToolbar; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public boolean isCompassEnabled() { return compass; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public boolean isRotateGesturesEnabled() { return rotateGestures; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
}
