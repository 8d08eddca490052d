// Stand-in for Google Maps (play-services-maps) under Robolectric: a marker that keeps its state.
package com.google.android.gms.maps.model;

/**
 * Copies the options but not the anchor; title and snippet stay fixed, unlike real markers.
 */
public class Marker {
    private LatLng position;
    private final String title, snippet;
    private BitmapDescriptor icon;
    private float zIndex;
    private Object tag;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        zIndex = options.getZIndex();
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng latLng) { position = latLng; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor descriptor) { icon = descriptor; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float z) { zIndex = z; }
    public Object getTag() { return tag; }
    public void setTag(Object value) { tag = value; }
}
