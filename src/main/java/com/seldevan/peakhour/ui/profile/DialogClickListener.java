/*
 * Runs the confirmed choice of a profile dialog: kind 0 signs the user out, and kind 1 saves a
 * city picked from a single-choice list. The constructor used fixes the kind, and both paths act
 * on the ProfileFragment's shared UserPrefs.
 */
package com.seldevan.peakhour.ui.profile;

import android.content.DialogInterface;

import com.google.firebase.messaging.FirebaseMessaging;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.MainActivityDeferredTask;
import com.seldevan.peakhour.data.UserPrefs;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ProfileFragment fragment;

    public DialogClickListener(ProfileFragment fragment) {
        this.kind = 0;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                // requireContext() throws if the fragment is no longer attached, so a late click
                // stops here before any sign-out work.
                fragment.requireContext();
                try {
                    FirebaseMessaging firebaseMessaging;
                    synchronized (FirebaseMessaging.class) {
                        firebaseMessaging = FirebaseMessaging.getInstance();
                    }
                    firebaseMessaging.deleteToken();
                } catch (Exception unused) {
                    // messaging failures do not stop sign-out
                }
                // Prefs are cleared after the token step whether or not that step failed.
                fragment.prefs.signOut();
                MainActivity mainActivity = (MainActivity) fragment.requireActivity();
                // Showing the currently selected tab again redraws it for the signed-out state.
                mainActivity.showTab(mainActivity.nav.getSelectedItemId());
                // The deferred task is posted to the nav view's queue, so it runs after this click
                // handler returns.
                if (!mainActivity.prefs.isLoggedIn()) {
                    mainActivity.nav.post(new MainActivityDeferredTask(mainActivity, 3));
                }
                break;
            default:
                String[] cities = UserPrefs.CITIES;
                UserPrefs userPrefs = fragment.prefs;
                // which is the tapped item index and must match UserPrefs.CITIES. apply() saves in the
                // background, then the dialog closes and the city row redraws.
                String city = cities[which];
                userPrefs.sp.edit().putString("city", city).apply();
                dialog.dismiss();
                fragment.refresh();
                break;
        }
    }

    public DialogClickListener(ProfileFragment fragment, String[] cities) {
        this.kind = 1;
        this.fragment = fragment;
    }
}
