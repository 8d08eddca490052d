/*
 * Handles two kinds of click with one class. Kind 0 passes a star value to
 * ReviewFragment.setRating. Any other kind treats the value as a catalogue filter: values below 4
 * set the filter and reapply it, and any larger value opens a dialog for picking one category from
 * the products currently listed. The dialog's choices go to CategoryPickListener with the matching
 * id list and the code 1.
 */
package com.seldevan.peakhour.ui.orders;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.ui.suppliermode.CategoryPickListener;
import com.seldevan.peakhour.ui.suppliermode.SupplierCatalogueFragment;

/** Star taps on the review screen, or filter choices on the supplier catalogue. */
public final class ReviewClickListener implements View.OnClickListener {
    private final int kind;
    private final Fragment target;
    private final int value;
    /**
     * The constructor takes the value first and the kind second, which is the reverse of the field
     * order.
     */
    public ReviewClickListener(int value, int kind, Fragment target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((ReviewFragment) target).setRating(value);
                break;
            default:
                final SupplierCatalogueFragment f = (SupplierCatalogueFragment) target;
        final int filter = value;
        // Any filter of 4 or more, not just 4, falls through to the category picker.
        if (filter < 4) {
            // Values below 4 are list filters; 4 opens the category picker below.
            f.filter = filter;
            f.applyFilters();
            break;
        }
        // One entry per category among the currently listed products.
        final java.util.LinkedHashMap<String, String> cats = new java.util.LinkedHashMap<>();
        for (com.seldevan.peakhour.data.model.CatalogItem item : f.current) {
            String id = item.categoryId;
            // Null, empty and repeated category ids are skipped. LinkedHashMap keeps the order in
            // which each id was first seen.
            if (id == null || id.isEmpty() || cats.containsKey(id)) continue;
            String name = f.catNames.get(id);
            // A category with no known name is labelled with its raw id.
            cats.put(id, name == null || name.isEmpty() ? id : name);
        }

        // "" stands for all categories.
        java.util.ArrayList<String> ids = new java.util.ArrayList<>();
        java.util.List<String> labels = new java.util.ArrayList<>();
        ids.add("");
        labels.add(f.getString(R.string.cat_all_categories));
        for (java.util.Map.Entry<String, String> e : cats.entrySet()) {
            ids.add(e.getKey());
            labels.add(e.getValue());
        }

        // indexOf returns -1 when the current category is not in the list, and max turns that into
        // 0, which selects "all". With ids ["", "c1", "c2"] and categoryId "c2", item 2 is
        // preselected.
        int checked = Math.max(0, ids.indexOf(f.categoryId));
        new MaterialAlertDialogBuilder(f.requireContext())
                .setTitle(R.string.cat_filter_category)
                .setSingleChoiceItems(labels.toArray(new String[0]), checked,
                        new CategoryPickListener(f, ids, 1))
                .show();
        break;
        }
    }
}
