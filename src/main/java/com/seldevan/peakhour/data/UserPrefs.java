package com.seldevan.peakhour.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.emoji2.text.MetadataRepo;

import com.google.android.gms.common.internal.zzae;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.internal.zzat;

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
            // Drop the persisted Firebase user + its cached token response.
            MetadataRepo repo = auth.zzg;
            zzae.checkNotNull(repo);
            SharedPreferences p = (SharedPreferences) repo.mRootNode;
            com.google.firebase.auth.internal.zzae cu = auth.zzk;
            if (cu != null) {
                p.edit().remove("com.google.firebase.auth.GET_TOKEN_RESPONSE."
                        + cu.zzb.zza).apply();
                auth.zzk = null; // in-memory user reference, non-public
            }
            p.edit().remove("com.google.firebase.auth.FIREBASE_USER").apply();
            FirebaseAuth.zzO(auth, null);
            FirebaseAuth.zzN(auth, null);
            // Cancel the pending token refresh.
            com.google.firebase.auth.zzae refresher = auth.zzy;
            if (refresher != null) {
                zzat rs = (zzat) refresher.zza;
                rs.zzd.removeCallbacks(rs.zze);
            }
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
