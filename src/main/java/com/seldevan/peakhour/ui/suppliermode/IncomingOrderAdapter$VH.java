package com.seldevan.peakhour.ui.suppliermode;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView$ViewHolder;

import com.google.android.material.button.MaterialButton;
import com.seldevan.peakhour.R;

public final class IncomingOrderAdapter$VH extends RecyclerView$ViewHolder {
    public final LinearLayout actions;
    public final MaterialButton primary;
    public final MaterialButton secondary;
    public final TextView line2;
    public final TextView line3;
    public final TextView pill;
    public final TextView title;
    public final TextView wait;

    public IncomingOrderAdapter$VH(View view) {
        super(view);
        this.title = (TextView) view.findViewById(R.id.tv_product);
        this.pill = (TextView) view.findViewById(R.id.tv_status);
        this.line2 = (TextView) view.findViewById(R.id.tv_line2);
        this.line3 = (TextView) view.findViewById(R.id.tv_line3);
        this.wait = (TextView) view.findViewById(R.id.tv_wait);
        this.actions = (LinearLayout) view.findViewById(R.id.ll_actions);
        this.primary = (MaterialButton) view.findViewById(R.id.btn_primary);
        this.secondary = (MaterialButton) view.findViewById(R.id.btn_secondary);
    }
}
