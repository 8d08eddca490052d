/*
 * Shows a full-window dialog that cannot be cancelled, with two panels: the ask panel requests
 * fine and coarse location together, and the city panel lists UserPrefs.CITIES as buttons. Every
 * way out (the permission result, Skip, or picking a city) goes through finish. finish records
 * location_step_done and dismisses the dialog. When the host is MainActivity, it then hands off to
 * JsonParsers.capture or re-shows the selected tab, and last asks for the notification permission.
 * The permission launcher is registered as a field initializer, because the Activity Result API
 * requires registration before the fragment is started.
 */
package com.seldevan.peakhour.ui.auth;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.UserPrefs;
import com.seldevan.peakhour.ui.home.HomeFragment;

/**
 * Location prompt in two steps. Step A asks the user to allow location;
 * the permission result finishes the dialog and, if granted, lets
 * MainActivity's capture flow set the location. "Not now" moves to
 * Step B: a city list. Finishing persists {@code location_step_done=true}.
 */
public class LocationWelcomeDialogFragment extends DialogFragment {

    /**
     * Assigned in onViewCreated; finish writes through it, so finish can only run once the view
     * exists, which holds for every button and the permission callback.
     */
    public UserPrefs prefs;
    public View stepAsk, stepCity;
    /**
     * The flag is written before anything else, so the dialog is marked done even if the host is
     * not MainActivity. The activity is fetched while the fragment is still attached, before
     * dismissal starts.
     */
    public final void finish(boolean locationGranted) {
        // apply() saves asynchronously, but later reads through the same preferences see the new
        // value at once.
        prefs.sp.edit().putBoolean("location_step_done", true).apply();

        FragmentActivity act = requireActivity();
        // The state-loss variant does not throw if the host has already saved its state, which can
        // happen when the permission result arrives late.
        dismissAllowingStateLoss();

        if (act instanceof MainActivity) {
            if (locationGranted) {
                // When location is granted, the home tab is not reloaded here; the activity and
                // the next steps are left to JsonParsers.capture.
                JsonParsers.capture((MainActivity) act);
            } else {
                // No location: reload the current tab if the home feed is showing.
                Fragment top = ((MainActivity) act).getSupportFragmentManager()
                        .findFragmentById(R.id.container);
                // The current tab is re-shown only when HomeFragment is on top and still added;
                // other screens stay as they are.
                if (top instanceof HomeFragment && top.isAdded()) {
                    MainActivity ma = (MainActivity) act;
                    // Re-showing the currently selected nav item reloads the same tab in place.
                    ma.showTab(ma.nav.getSelectedItemId());
                }
            }
            // Then ask for the notification permission.
            ((MainActivity) act).askNotificationPermission();
        }
    }

    // Granted if either fine or coarse location was allowed.
    public final ActivityResultLauncher<String[]>
            permissionLauncher = registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    granted -> {
                        // Either grant is enough. For example, fine denied and coarse allowed
                        // gives true. Boolean.TRUE.equals turns a missing or null entry into
                        // false.
                        boolean allowed = Boolean.TRUE.equals(granted.get(Manifest.permission.ACCESS_FINE_LOCATION))
                                || Boolean.TRUE.equals(granted.get(Manifest.permission.ACCESS_COARSE_LOCATION));
                        // A denial also ends the dialog; the ask panel is not shown again.
                        finish(allowed);
                    });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDialog() is usually still null this early, so onCreateDialog repeats the
        // non-cancelable settings on the dialog it builds. Back presses and outside taps therefore
        // never close it.
        setCancelable(false);
        if (getDialog() != null) {
            getDialog().setCancelable(false);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Custom theme without a title bar; the card itself is drawn by the layout.
        android.app.Dialog dialog = new android.app.Dialog(
                requireContext(), R.style.SignInDialogTheme);
        // This must be called before content is set, which DialogFragment does only after this
        // method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout holds both panels; which one is visible first is set in the layout itself.
        return inflater.inflate(R.layout.dialog_location_welcome, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        android.app.Dialog d = getDialog();
        // There is no dialog window when the fragment is not shown as a dialog, so there is
        // nothing to size.
        if (d == null || d.getWindow() == null) return;
        // Fill the whole window.
        d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT);
        // The window resizes when the keyboard opens, so its content is not hidden behind it.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        // Created here rather than in onCreate, so it is ready before any click handler below can
        // call finish.
        prefs = new UserPrefs(requireContext());
        stepAsk = v.findViewById(R.id.step_ask);
        stepCity = v.findViewById(R.id.step_city);

        // First name personalises the headline.
        String name = prefs.sp.getString("user_name", "").trim();
        // Only the first word is used: a stored name such as "first last" gives "first". A blank
        // name gives an empty string and the nameless title.
        String first = name.isEmpty() ? "" : name.split("\\s+")[0];
        TextView title = v.findViewById(R.id.tv_title);
        title.setText(first.isEmpty()
                ? getString(R.string.lw_title_nameless)
                : getString(R.string.lw_title, first));

        MaterialButton btnAllow = v.findViewById(R.id.btn_allow);
        // Both permissions are requested at once, so the user may grant only approximate location,
        // which still counts as granted.
        btnAllow.setOnClickListener(b -> permissionLauncher.launch(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }));

        // Switching panels does not finish anything; location_step_done stays unset until Skip or
        // a city is chosen.
        v.findViewById(R.id.btn_not_now).setOnClickListener(b -> {
            stepAsk.setVisibility(View.GONE);
            stepCity.setVisibility(View.VISIBLE);
        });

        // Skip finishes as not granted and saves no city.
        v.findViewById(R.id.btn_skip).setOnClickListener(b -> finish(false));

        LinearLayout cityList = v.findViewById(R.id.city_list);
        // Each button's lambda captures its own city value from the loop.
        for (String city : UserPrefs.CITIES) {
            MaterialButton btn = (MaterialButton) getLayoutInflater()
                    .inflate(R.layout.item_city_button, cityList, false);
            btn.setText(city);
            btn.setOnClickListener(b -> {
                // The city is stored before finish runs, so it is already saved when finish
                // reloads the home tab.
                prefs.setCity(city);
                finish(false);
            });
            cityList.addView(btn);
        }
    }
}
