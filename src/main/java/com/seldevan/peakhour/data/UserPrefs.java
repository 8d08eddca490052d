package com.seldevan.peakhour.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Arrays;

/** Thin typed wrapper over the app SharedPreferences (never logs values). */
public final class UserPrefs {
    public final SharedPreferences sp;

    /** Selectable cities; the first is the default. */
    public static final String[] CITIES = {"Bulawayo", "Harare", "Gweru", "Mutare"};

    public UserPrefs(Context ctx) {
        this.sp = ctx.getApplicationContext().getSharedPreferences("peakhour_prefs", Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        // Logged in means a non-empty token is stored. signOut removes it, and LiveEvents then
        // stops at its next connect attempt.
        return !sp.getString("token", "").isEmpty();
    }

    /** ISO 3166-2 province of each city, in the order of CITIES. */
    public static final String[] REGIONS = {"ZW-BU", "ZW-HA", "ZW-MI", "ZW-MA"};

    public void setCity(String city) {
        sp.edit().putString("city", city).apply();
    }

    /** The app serves Zimbabwe only. */
    public String getCountryCode() {
        return "ZW";
    }

    /** Province of the selected city; "" for a city outside CITIES. */
    public String getRegionCode() {
        int i = Arrays.asList(CITIES).indexOf(getCity());
        return i < 0 ? "" : REGIONS[i];
    }

    public String getCity() {
        // With no saved city this returns CITIES[0], "Bulawayo".
        return sp.getString("city", CITIES[0]);
    }

    /** Remembered "use my location" fix, stored as exact double bits. */
    public boolean hasSavedLocation() {
        // Both keys must be present. setSavedLocation writes them in a single edit.
        return sp.contains("loc_lat") && sp.contains("loc_lng");
    }

    public void setSavedLocation(double lat, double lng, String name) {
        // Raw long bits round-trip the double exactly, which putFloat would not. Read them back
        // with Double.longBitsToDouble.
        sp.edit().putLong("loc_lat", Double.doubleToRawLongBits(lat))
                .putLong("loc_lng", Double.doubleToRawLongBits(lng))
                .putString("loc_name", name).apply();
    }

    /**
     * Ends the session: signs out of Firebase and clears the server token +
     * cached identity from app storage. Firebase failures are non-fatal.
     */
    public void signOut() {
        // Any exception in the Firebase steps is swallowed. The local keys below are removed
        // either way.
        try {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            auth.signOut();
        } catch (Exception ignored) {
            // Firebase unavailable: non-fatal.
        }
        // apply() persists asynchronously, but reads through sp, such as isLoggedIn(), see the
        // removal immediately.
        sp.edit().remove("token").remove("user_id").remove("user_name")
                .remove("user_phone").remove("google_email")
                .remove("user_photo").remove("phone_verified")
                .apply();
    }
}
