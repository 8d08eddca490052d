package com.seldevan.peakhour.ui.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.R;

/** Holder of a Home category tile (OrderAdapter kind 1): the category's icon and name. */
public final class CategoryHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView name;

    public CategoryHolder(@NonNull View v) {
        super(v);
        icon = v.findViewById(R.id.icon);
        name = v.findViewById(R.id.name);
    }
}
