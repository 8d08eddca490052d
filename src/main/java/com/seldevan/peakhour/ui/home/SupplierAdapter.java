package com.seldevan.peakhour.ui.home;

import com.seldevan.peakhour.data.model.Supplier;

/** Supplier list contract; the list itself is OrderAdapter kind 2, its holder SupplierHolder. */
public final class SupplierAdapter {
    private SupplierAdapter() {}

    /**
     * Has one method, so a lambda can implement it and receive the chosen Supplier.
     */
    public interface OnClick {
        void onSupplier(Supplier supplier);
    }
}
