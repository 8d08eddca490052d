/*
 * Holds the icon, name, unit, meta, best and price views of a product row, found once when the
 * holder is built so an adapter can rebind them without further lookups.
 */
package com.seldevan.peakhour.ui.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.R;

public final class ProductHolder extends RecyclerView.ViewHolder {
    public final TextView name, price, unit, meta, best;
    public final ImageView icon;
    public ProductHolder(@NonNull View v) {
        super(v);
        icon  = v.findViewById(R.id.iv_icon);
        name  = v.findViewById(R.id.tv_name);
        unit  = v.findViewById(R.id.tv_unit);
        meta  = v.findViewById(R.id.tv_meta);
        best  = v.findViewById(R.id.tv_best);
        price = v.findViewById(R.id.tv_price);
    }
}
