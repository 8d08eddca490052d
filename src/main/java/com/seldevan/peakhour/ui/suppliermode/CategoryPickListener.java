package com.seldevan.peakhour.ui.suppliermode;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * The catalogue's category filter dialog: the picked row's id ("" = all categories) becomes the
 * screen's category and the list is filtered again.
 */
public final class CategoryPickListener implements DialogInterface.OnClickListener {
    public final SupplierCatalogueFragment fragment;
    /** Category ids in the dialog's row order. */
    public final ArrayList<String> ids;
    /** 1 closes the dialog once a row is picked; 0 leaves it open. */
    public final int mode;

    public CategoryPickListener(SupplierCatalogueFragment fragment, ArrayList<String> ids, int mode) {
        this.fragment = fragment;
        this.ids = ids;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.categoryId = ids.get(which);
        fragment.applyFilters();
        if (mode == 1) dialog.dismiss();
    }
}
