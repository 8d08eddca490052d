package com.seldevan.peakhour;

/** Live-event subscriber bound to a {@link MainActivity}. */
public final class ActivityLiveListener {
    /**
     * Strong reference to the activity. It lasts only while the listener is registered on the
     * stream.
     */
    public final MainActivity activity;

    public ActivityLiveListener(MainActivity activity) {
        this.activity = activity;
    }
}
