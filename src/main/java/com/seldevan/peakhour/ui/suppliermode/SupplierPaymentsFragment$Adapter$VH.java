package com.seldevan.peakhour.ui.suppliermode;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.R;

public final class SupplierPaymentsFragment$Adapter$VH extends RecyclerView.ViewHolder {
    public final ImageView logo;
    public final TextView name;
    public final TextView sub;

    /**
     * The row's views are looked up once here, so binding a row does not call findViewById again.
     */
    public SupplierPaymentsFragment$Adapter$VH(@NonNull View itemView) {
        super(itemView);
        logo = itemView.findViewById(R.id.iv_logo);
        name = itemView.findViewById(R.id.tv_name);
        sub = itemView.findViewById(R.id.tv_sub);
    }
}
