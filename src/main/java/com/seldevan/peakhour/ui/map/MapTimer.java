package com.seldevan.peakhour.ui.map;

import android.view.View;

import com.seldevan.peakhour.R;

/** Delayed steps of the map screens; id picks the owner and the step. */
public final class MapTimer implements Runnable {

    private final Object owner;
    /** 24: the tracking screen polls the order again. 25: the trail map gave up waiting for a fix. */
    private final int id;

    public MapTimer(Object owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void run() {
        if (id == 24) {
            ((TrackOrderFragment) owner).poll();
            return;
        }
        // 15 s without a fix (a fix cancels this): stop listening and let the user tap the spot.
        TrailMapFragment f = (TrailMapFragment) owner;
        if (!f.isAdded() || f.getView() == null) return;
        f.stopUpdates();
        f.pickMode = true;
        f.banner.setText(R.string.co_trail_set_location);
        f.banner.setVisibility(View.VISIBLE);
    }
}
