package com.seldevan.peakhour.ui.map;

import com.google.android.material.snackbar.Snackbar;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.ResultCallback;
import com.seldevan.peakhour.ui.profile.ViewClickListener;

/**
 * Place name of a spot picked on the store map: saved as the user's location, with an action to go
 * back to the live position (ViewClickListener kind 7).
 */
public final class PickedPlaceCallback implements ResultCallback<String> {

    /** The store map the spot was picked on; ViewClickListener kind 7 reads it. */
    public final StoreMapFragment fragment;
    private final double lat, lng;

    public PickedPlaceCallback(StoreMapFragment fragment, double lat, double lng) {
        this.fragment = fragment;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public void onSuccess(String label) {
        StoreMapFragment f = fragment;
        if (!f.isAdded() || f.getView() == null) return;
        f.prefs.setSavedLocation(lat, lng, label);
        Snackbar.make(f.requireView(), f.getString(R.string.loc_saved, label), Snackbar.LENGTH_LONG)
                .setAction(R.string.co_trail_update, new ViewClickListener(this, 7))
                .show();
    }

    /** AddressLookup falls back to the coordinates itself, so this is not reached in practice. */
    @Override
    public void onError(String message) {
    }
}
