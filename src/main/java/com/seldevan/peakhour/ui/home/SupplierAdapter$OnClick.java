package com.seldevan.peakhour.ui.home;

import com.seldevan.peakhour.data.model.Supplier;

/**
 * Has one method, so a lambda can implement it and receive the chosen Supplier.
 */
public interface SupplierAdapter$OnClick {
    void onSupplier(Supplier supplier);
}
