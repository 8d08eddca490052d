/*
 * Opens one of two profile dialogs when a menu row is tapped: kind 0 shows a single-choice city
 * list, and any other kind shows a name editor. The city list saves through a kind-1
 * DialogClickListener and the name editor through a kind-0 DialogButtonListener, both tied to the
 * same ProfileFragment.
 */
package com.seldevan.peakhour.ui.profile;

import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.UserPrefs;

public final class RowRunnable implements Runnable {
    public final int kind;
    public final ProfileFragment fragment;

    public RowRunnable(ProfileFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                int i = 0;
                int checked = 0;
                while (true) {
                    String[] cities = UserPrefs.CITIES;
                    // The scan covers only indices 0 to 3, so CITIES needs at least four entries,
                    // and if the saved city matches none of them the first entry is preselected.
                    // Example: a saved city equal to CITIES[2] gives checked = 2.
                    if (i >= 4) {
                        MaterialAlertDialogBuilder cityDialogBuilder = new MaterialAlertDialogBuilder(fragment.requireContext());
                        cityDialogBuilder.setTitle(R.string.choose_city);
                        DialogClickListener dialogClickListener = new DialogClickListener(fragment, cities);
                        cityDialogBuilder.setSingleChoiceItems(cities, checked, dialogClickListener);
                        cityDialogBuilder.show();
                        return;
                    }
                    if (cities[i].equals(fragment.prefs.getCity())) {
                        checked = i;
                    }
                    i++;
                }
            default:
                LayoutInflater layoutInflater = fragment.getLayoutInflater();
                // A null parent suits a dialog body, since setView on the builder places the view
                // itself.
                View dialogView = layoutInflater.inflate(R.layout.dialog_edit_name, null);
                TextInputEditText editText = dialogView.findViewById(R.id.et_name);
                editText.setText(fragment.prefs.sp.getString("user_name", ""));
                // The field is prefilled with the saved name and fully selected on focus, so
                // typing replaces it.
                editText.setSelectAllOnFocus(true);
                MaterialAlertDialogBuilder nameDialogBuilder = new MaterialAlertDialogBuilder(fragment.requireContext());
                nameDialogBuilder.setTitle(R.string.menu_name);
                nameDialogBuilder.setView(dialogView);
                nameDialogBuilder.setNegativeButton(R.string.cancel, null);
                nameDialogBuilder.setPositiveButton(R.string.save, new DialogButtonListener(0, fragment, editText));
                nameDialogBuilder.show();
                break;
        }
    }
}
