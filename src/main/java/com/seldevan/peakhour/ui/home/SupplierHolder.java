/*
 * Holds the child views of one supplier row so an adapter can fill them without repeated lookups.
 * The constructor resolves each view once from the inflated row.
 */
package com.seldevan.peakhour.ui.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.R;

public final class SupplierHolder extends RecyclerView.ViewHolder {
    public final ImageView photo;
    public final TextView name, stock, categories;
    public final View verified, dot;

    /**
     * The row layout must contain all six ids. Any id it lacks leaves the matching field null.
     */
    public SupplierHolder(@NonNull View v) {
        super(v);
        photo = v.findViewById(R.id.iv_photo);
        name = v.findViewById(R.id.tv_name);
        verified = v.findViewById(R.id.chip_verified);
        dot = v.findViewById(R.id.dot_stock);
        stock = v.findViewById(R.id.tv_stock);
        categories = v.findViewById(R.id.tv_categories);
    }
}
