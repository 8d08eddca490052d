/*
 * Shows a supplier application form and submits it as a SupplierApplication with status "pending"
 * through JsonParsers. Fields are filled first from the stored prefs, then from an optional
 * "prefill" JSON argument, then from saved state. The city and the picked category names are kept
 * in fields rather than only in views, so onSaveInstanceState stores them and onViewCreated
 * restores them. refreshCategories copies the picks into the categories text. The sending flag
 * blocks a second submit until the request fails.
 */
package com.seldevan.peakhour.ui.suppliermode;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.UserPrefs;
import com.seldevan.peakhour.data.model.Category;
import com.seldevan.peakhour.data.model.SupplierApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplier application form — collects the business details and submits them
 * as a pending application.
 */
public class SupplierRegisterFragment extends Fragment {

    public View root;
    public String city;
    /**
     * Holds category names in the order they were prefilled or listed in the dialog. It drives
     * both the categories text and the submitted list, and submit copies it so later edits don't
     * reach the application.
     */
    private final ArrayList<String> picked = new ArrayList<>();
    /**
     * Stays empty until the background load at the end of onViewCreated finishes, and until then
     * pickCategories does nothing.
     */
    public List<Category> allCategories = new ArrayList<>();
    /**
     * Set when a request starts and cleared only by the error callback, because success leaves the
     * screen.
     */
    public boolean sending;

    /**
     * A null prefill leaves the arguments null. If toJson throws, the bundle is still set but has
     * no "prefill" key, so the form opens blank.
     */
    public static SupplierRegisterFragment newInstance(@androidx.annotation.Nullable SupplierApplication prefill) {
        SupplierRegisterFragment f = new SupplierRegisterFragment();
        if (prefill != null) {
            Bundle b = new Bundle();
            try { b.putString("prefill", prefill.toJson().toString()); } catch (Exception ignored) {}
            f.setArguments(b);
        }
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_supplier_register, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        this.root = root;
        SharedPreferences prefs = requireContext().getApplicationContext()
                .getSharedPreferences("peakhour_prefs", Context.MODE_PRIVATE);

        ((TextView) root.findViewById(R.id.tv_title)).setText(R.string.register_title);
        root.findViewById(R.id.btn_back).setOnClickListener(v ->
                getParentFragmentManager().popBackStack());

        // Falls back to the first entry of CITIES when no city is stored. The prefill and then the
        // saved state may override it, in that order.
        city = prefs.getString("city", UserPrefs.CITIES[0]);
        ((EditText) root.findViewById(R.id.et_phone)).setText(prefs.getString("user_phone", ""));

        Bundle args = getArguments();
        // optString returns "" for a missing key, so absent prefill values blank their fields,
        // including the phone set from prefs just above.
        if (args != null && args.containsKey("prefill")) {
            try {
                org.json.JSONObject p = new org.json.JSONObject(args.getString("prefill"));
                ((EditText) root.findViewById(R.id.et_name)).setText(p.optString("name"));
                ((EditText) root.findViewById(R.id.et_address)).setText(p.optString("address"));
                ((EditText) root.findViewById(R.id.et_phone)).setText(p.optString("phone"));
                ((EditText) root.findViewById(R.id.et_whatsapp)).setText(p.optString("whatsapp"));
                ((EditText) root.findViewById(R.id.et_regno)).setText(p.optString("reg_no"));
                ((EditText) root.findViewById(R.id.et_hours)).setText(p.optString("hours"));
                ((EditText) root.findViewById(R.id.et_about)).setText(p.optString("about"));
                // The two-argument form keeps the current city when the prefill has none.
                city = p.optString("city", city);
                org.json.JSONArray cats = p.optJSONArray("categories");
                if (cats != null)
                    for (int i = 0; i < cats.length(); i++) picked.add(cats.optString(i));
            } catch (Exception ignored) {}
        }
        // After recreation the fields restore their texts, so the picks behind them come back too.
        if (savedInstanceState != null) {
            city = savedInstanceState.getString("city", city);
            // Clearing is needed because the prefill block above runs again on recreation and
            // would otherwise add its categories a second time.
            picked.clear();
            picked.addAll(savedInstanceState.getStringArrayList("picked"));
        }
        ((EditText) root.findViewById(R.id.et_city)).setText(city);
        // Must run after root is assigned, since it looks the view up through it.
        refreshCategories();

        root.findViewById(R.id.et_city).setOnClickListener(v -> pickCity());
        ((com.google.android.material.textfield.TextInputLayout) root.findViewById(R.id.til_city))
                .setEndIconOnClickListener(v -> pickCity());
        root.findViewById(R.id.et_categories).setOnClickListener(v -> pickCategories());
        ((com.google.android.material.textfield.TextInputLayout) root.findViewById(R.id.til_categories))
                .setEndIconOnClickListener(v -> pickCategories());
        root.findViewById(R.id.btn_submit).setOnClickListener(v -> submit());

        // Pairs of an edit text id and its layout id. Typing clears the error that fail set. The
        // categories field also clears its error when refreshCategories sets its text.
        int[][] fields = {
                {R.id.et_name, R.id.til_name}, {R.id.et_address, R.id.til_address},
                {R.id.et_phone, R.id.til_phone}, {R.id.et_regno, R.id.til_regno},
                {R.id.et_categories, R.id.til_categories}};
        for (int[] f : fields) {
            ((EditText) root.findViewById(f[0])).addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
                public void onTextChanged(CharSequence s, int st, int b, int c) {
                    ((com.google.android.material.textfield.TextInputLayout) SupplierRegisterFragment.this.root
                            .findViewById(f[1])).setError(null);
                }
                public void afterTextChanged(android.text.Editable s) {}
            });
        }

        // Loads the categories off the main thread, and the callback swaps in the full list.
        Async.run(() -> JsonParsers.get(requireContext()).getCategories(), cats -> allCategories = cats);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("city", city);
        out.putStringArrayList("picked", picked);
    }

    private void pickCity() {
        // Preselects the current city. If the city is not in CITIES, such as an unknown prefilled
        // value, index 0 is preselected.
        int sel = 0;
        for (int i = 0; i < UserPrefs.CITIES.length; i++)
            if (UserPrefs.CITIES[i].equals(city)) sel = i;
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.choose_city)
                .setSingleChoiceItems(UserPrefs.CITIES, sel, (d, w) -> {
                    city = UserPrefs.CITIES[w];
                    ((EditText) root.findViewById(R.id.et_city)).setText(city);
                    d.dismiss();
                }).show();
    }

    /**
     * Builds parallel names and checked arrays, and the checkbox listener changes only sel. picked
     * is rebuilt only on Save, so Cancel discards changes. Picks missing from allCategories are
     * dropped on save: picked ["Bakery","Old"] with categories Bakery and Cafe, and Cafe ticked,
     * becomes ["Bakery","Cafe"].
     */
    private void pickCategories() {
        if (allCategories.isEmpty()) return;
        final String[] names = new String[allCategories.size()];
        final boolean[] sel = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = allCategories.get(i).name;
            sel[i] = picked.contains(names[i]);
        }
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.biz_categories)
                .setMultiChoiceItems(names, sel, (d, w, c) -> sel[w] = c)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, (d, w) -> {
                    picked.clear();
                    for (int i = 0; i < names.length; i++) if (sel[i]) picked.add(names[i]);
                    refreshCategories();
                }).show();
    }

    /**
     * Joins with ", ", so ["Bakery","Cafe"] gives "Bakery, Cafe", and an empty list gives "".
     */
    private void refreshCategories() {
        EditText et = root.findViewById(R.id.et_categories);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < picked.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(picked.get(i));
        }
        et.setText(sb.toString());
    }

    /**
     * Trims so that whitespace-only input counts as empty in the checks.
     */
    private String text(int id) {
        return ((EditText) root.findViewById(id)).getText().toString().trim();
    }

    private void submit() {
        if (sending) return;
        // Every check runs, so each bad field shows its error at once. fail requests focus each
        // time, so the last failing check here (name, then address, and so on upward) ends with
        // focus.
        boolean ok = true;
        String regNo = text(R.id.et_regno);
        if (regNo.isEmpty()) { fail(R.id.til_regno, R.string.err_biz_regno); ok = false; }
        // Counts only digits, so "+94 77-123 456" becomes "9477123456", which has 10 digits and
        // passes. Fewer than 9 digits fails.
        if (text(R.id.et_phone).replaceAll("[^0-9]", "").length() < 9) {
            fail(R.id.til_phone, R.string.err_phone); ok = false;
        }
        if (picked.isEmpty()) { fail(R.id.til_categories, R.string.err_biz_categories); ok = false; }
        if (text(R.id.et_address).isEmpty()) { fail(R.id.til_address, R.string.err_biz_address); ok = false; }
        if (text(R.id.et_name).isEmpty()) { fail(R.id.til_name, R.string.err_biz_name); ok = false; }
        if (!ok) return;

        // A blank WhatsApp field falls back to the phone number.
        SupplierApplication s = new SupplierApplication("pending", text(R.id.et_name), city,
                text(R.id.et_address), text(R.id.et_phone),
                text(R.id.et_whatsapp).isEmpty() ? text(R.id.et_phone) : text(R.id.et_whatsapp),
                new ArrayList<>(picked), regNo, text(R.id.et_hours), text(R.id.et_about), "", "");
        // Set before the call starts, so taps during the request return early.
        sending = true;
        TextView btn = root.findViewById(R.id.btn_submit);
        btn.setText(R.string.sending);
        Async.run(
                () -> JsonParsers.get(requireContext()).registerSupplier(s),
                text1 -> {
                    // Skips the dialog when the fragment is no longer attached by the time the
                    // result arrives. The dialog cannot be cancelled, so its only exit is OK,
                    // which pops back.
                    if (getActivity() == null) return;
                    new MaterialAlertDialogBuilder(requireContext())
                            .setTitle(R.string.reg_title)
                            .setMessage(R.string.reg_sent)
                            .setPositiveButton(R.string.ok, (d, w) ->
                                    getParentFragmentManager().popBackStack())
                            .setCancelable(false).show();
                },
                e -> { sending = false; btn.setText(R.string.send_request);
                    // The error path first clears sending and restores the label, so the user can
                    // tap again to retry.
                    com.seldevan.peakhour.ui.Snack.show(root, "Could not send — try again");
                });
    }

    /**
     * Sets the message on the layout rather than on the edit text, which is why the text watchers
     * clear it by layout id.
     */
    private void fail(int tilId, int msg) {
        com.google.android.material.textfield.TextInputLayout til = root.findViewById(tilId);
        til.setError(getString(msg));
        til.requestFocus();
    }
}
