/*
 * On each text edit, writes a search query into a screen and redraws it, or clears a form field's
 * error and calls back. Only onTextChanged does any work. The fragment constructor serves modes 0
 * and 1; the EditText constructor sets mode 2.
 */
package com.seldevan.peakhour.ui.suppliermode;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * Text watcher: mode 0 filters the inbox in place, 1 filters the supplier catalogue,
 * 2 clears the field's error and runs the given callback.
 */
public final class SearchWatcher implements TextWatcher {
    private final int mode;
    /**
     * Holds a fragment for modes 0 and 1, or the callback Runnable for mode 2; each branch casts
     * it to the type its mode expects.
     */
    private final Object target;
    public final View clear;

    public SearchWatcher(Fragment fragment, View clear, int mode) {
        this.mode = mode;
        this.target = fragment;
        this.clear = clear;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (mode) {
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2,
                                        int i3) {
        switch (mode) {
        }
    }


    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (mode) {
            default: {
                ((EditText)clear).setError(null);
                ((Runnable)target).run();
                break;
            }
            case 0: {
                IncomingOrdersFragment inbox = (IncomingOrdersFragment)target;
                // Trimmed and lower-cased with Locale.ROOT to match contains() in render(); typing
                // "  Ana " stores "ana" and shows the clear button.
                inbox.query = charSequence.toString().trim().toLowerCase(Locale.ROOT);
                int state = inbox.query.isEmpty()
                        ? View.GONE : View.VISIBLE;
                clear.setVisibility(state);
                inbox.render();
                break;
            }
            case 1: {
                SupplierCatalogueFragment cat = (SupplierCatalogueFragment)target;
                cat.query = charSequence.toString().trim();
                int state = cat.query.isEmpty()
                        ? View.GONE : View.VISIBLE;
                clear.setVisibility(state);
                cat.applyFilters();
                break;
            }
        }
    }

    public SearchWatcher(EditText editText, Runnable onChange) {
        mode = 2;
        // Here clear holds the watched field, which the default branch casts back to EditText.
        clear = editText;
        target = onChange;
    }

}
