package com.seldevan.peakhour.ui.home;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.data.model.Supplier;
import com.seldevan.peakhour.ui.supplier.SupplierFragment;

/**
 * Click holder of an OrderAdapter list; f$0 is the owning fragment. Id 26 (suppliers list) opens
 * a tapped supplier's page; id 27 (orders list) only holds the fragment for ChipClickListener.
 */
public final class SupplierClick implements SupplierAdapter.OnClick {
    public final Object f$0;

    public SupplierClick(Object owner, int id) {
        this.f$0 = owner;
    }

    @Override
    public void onSupplier(Supplier supplier) {
        SupplierFragment fragment = new SupplierFragment();
        Bundle args = new Bundle();
        // The supplier id goes under the key "id", as on Home.
        args.putString("id", supplier.id);
        fragment.setArguments(args);
        ((MainActivity) ((Fragment) f$0).requireActivity()).push(fragment);
    }
}
