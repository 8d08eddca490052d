package com.seldevan.peakhour.ui.suppliermode;

import android.view.View;
import android.widget.TextView;

import com.seldevan.peakhour.R;

/**
 * The catalogue adapter's link back to its screen: taps and switches reach {@link #fragment}
 * through it, and it keeps the selection bar in step with the adapter's selection.
 */
public final class CatalogSwitchListener {
    public final SupplierCatalogueFragment fragment;

    public CatalogSwitchListener(SupplierCatalogueFragment fragment) { this.fragment = fragment; }

    /** Shows the bulk bar with the picked count while selecting, the add and select buttons otherwise. */
    public void onSelectionChanged(CatalogAdapter adapter) {
        View root = fragment.root;
        if (root == null) return;
        int n = adapter.selected.size();
        root.findViewById(R.id.bar_select).setVisibility(adapter.selecting ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.btn_add).setVisibility(adapter.selecting ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.btn_select).setVisibility(adapter.selecting ? View.GONE : View.VISIBLE);
        ((TextView) root.findViewById(R.id.tv_selected)).setText(n + " selected");
        root.findViewById(R.id.btn_bulk_in).setEnabled(n > 0);
        root.findViewById(R.id.btn_bulk_out).setEnabled(n > 0);
    }
}
