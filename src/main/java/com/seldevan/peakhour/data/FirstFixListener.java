/*
 * Listens for one location fix: the first update sets done, unregisters the listener and hands the
 * fix, application context and weak activity reference to JsonParsers.save. release ends the wait
 * without saving; both share done, so whichever runs first makes the other return early.
 */
package com.seldevan.peakhour.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.seldevan.peakhour.MainActivity;

import java.lang.ref.WeakReference;

/** One-shot listener: takes the first fix, removes itself and saves it. */
public final class FirstFixListener implements LocationListener {
    public final Context app;
    public final LocationManager lm;
    public final WeakReference<MainActivity> ref;
    /**
     * Once true, later fixes and release calls return at the first check.
     */
    public boolean done;

    public FirstFixListener(Context app, LocationManager lm, WeakReference<MainActivity> ref) {
        this.app = app;
        this.lm = lm;
        this.ref = ref;
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (done) return;
        done = true;
        try {
            // A SecurityException here is swallowed so the fix is still saved.
            lm.removeUpdates(this);
        } catch (SecurityException ignored) {
        }
        JsonParsers.save(app, loc, ref);
    }

    /** Gives up waiting (30 s after the request): stops the updates unless a fix already came. */
    public void release() {
        if (done) return;
        done = true;
        try {
            lm.removeUpdates(this);
        } catch (SecurityException ignored) {
        }
    }

    @Override
    public void onStatusChanged(String p, int s, Bundle b) {
    }

    @Override
    public void onProviderEnabled(String p) {
    }

    @Override
    public void onProviderDisabled(String p) {
    }
}
