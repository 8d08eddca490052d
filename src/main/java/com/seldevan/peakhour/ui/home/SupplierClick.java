package com.seldevan.peakhour.ui.home;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.data.model.Supplier;
import com.seldevan.peakhour.ui.supplier.SupplierFragment;

/**
 * Click holder of an OrderAdapter list; owner is the owning fragment. Id 26 (suppliers list) opens
 * a tapped supplier's page; id 27 (orders list) only holds the fragment for ChipClickListener.
 */
public final class SupplierClick implements SupplierAdapter.OnClick {
    public final Object owner;

    public SupplierClick(Object owner, int id) {
        this.owner = owner;
    }

    @Override
    public void onSupplier(Supplier supplier) {
        SupplierFragment fragment = new SupplierFragment();
        Bundle args = new Bundle();
        // The supplier id goes under the key "id", as on Home.
        args.putString("id", supplier.id);
        fragment.setArguments(args);
        ((MainActivity) ((Fragment) owner).requireActivity()).push(fragment);
    }
}
