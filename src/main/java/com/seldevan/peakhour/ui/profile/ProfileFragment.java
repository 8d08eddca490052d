/*
 * Builds the profile screen: a header with name, phone and an initial, three grouped menu lists, a
 * version label and a sign-out button. refresh() reads UserPrefs and rebuilds every row, and the
 * city dialog calls it again after saving so the shown city follows the stored one. addRow builds
 * each row and wires it through a RowClickListener to a RowRunnable or a MainActivity deferred
 * task.
 */
package com.seldevan.peakhour.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.MainActivityDeferredTask;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.UserPrefs;

public class ProfileFragment extends Fragment {
    /**
     * Shared with the dialog listeners, which read prefs.sp and call signOut() and getCity() on
     * it.
     */
    public UserPrefs prefs;
    public View root;
    public ViewGroup groupAccount, groupBusiness, groupHelp;

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override public final void onViewCreated(View v, Bundle savedInstanceState) {
        // refresh() looks up views through root, so it can only run after this assignment.
        root = v;
        prefs = new UserPrefs(requireContext());
        groupAccount = v.findViewById(R.id.group_account);
        groupBusiness = v.findViewById(R.id.group_business);
        groupHelp = v.findViewById(R.id.group_help);
        v.findViewById(R.id.btn_signout).setOnClickListener(new ViewClickListener(this, 12));
        ((TextView) v.findViewById(R.id.tv_version)).setText(getString(R.string.app_name) + " 1.0.0");
        refresh();
    }

    /** Rebuild the header and all rows so displayed values stay current. */
    public final void refresh() {
        // With no saved name, the header falls back to the profile label and the avatar shows "B".
        // A name such as "ana" shows the avatar "A".
        String name = prefs.sp.getString("user_name", "");
        ((TextView) root.findViewById(R.id.tv_name)).setText(name.isEmpty() ? getString(R.string.profile) : name);
        ((TextView) root.findViewById(R.id.tv_phone)).setText(prefs.sp.getString("user_phone", ""));
        ((TextView) root.findViewById(R.id.tv_avatar)).setText(name.isEmpty() ? "B" : name.substring(0, 1).toUpperCase());

        // Clearing first keeps repeated refresh calls from stacking duplicate rows.
        groupAccount.removeAllViews();
        groupBusiness.removeAllViews();
        groupHelp.removeAllViews();
        MainActivity act = (MainActivity) requireActivity();
        addRow(groupAccount, R.drawable.ic_pin, getString(R.string.menu_city), prefs.getCity(), new RowRunnable(this, 0));
        addRow(groupAccount, R.drawable.ic_profile, getString(R.string.menu_name), "", new RowRunnable(this, 1));
        addRow(groupBusiness, R.drawable.ic_storefront, getString(R.string.supplier_mode), "", new MainActivityDeferredTask(act, 4));
        addRow(groupHelp, R.drawable.ic_chat, getString(R.string.menu_how), "", new MainActivityDeferredTask(act, 5));
        addRow(groupHelp, R.drawable.ic_orders, getString(R.string.menu_terms), "", new MainActivityDeferredTask(act, 6));
    }

    public final void addRow(ViewGroup group, int icon, String title, String current, Runnable action) {
        // The row is inflated without attaching so it gets the group's layout params, and addView
        // then adds it once.
        View row = LayoutInflater.from(requireContext()).inflate(R.layout.item_menu_row, group, false);
        ((ImageView) row.findViewById(R.id.iv_icon)).setImageResource(icon);
        ((TextView) row.findViewById(R.id.tv_label)).setText(title);
        ((TextView) row.findViewById(R.id.tv_value)).setText(current);
        row.setOnClickListener(new RowClickListener(action, 0));
        group.addView(row);
    }
}
