package com.seldevan.peakhour.ui.orders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.R;

/**
 * Holds the four text views of item_order. They are looked up once per inflated view, so binding
 * does no repeated findViewById.
 */
public final class OrderAdapter$VH extends RecyclerView.ViewHolder {
    public final TextView product;
    public final TextView status;
    public final TextView line2;
    public final TextView line3;

    public OrderAdapter$VH(View itemView) {
        super(itemView);
        product = itemView.findViewById(R.id.tv_product);
        status = itemView.findViewById(R.id.tv_status);
        line2 = itemView.findViewById(R.id.tv_line2);
        line3 = itemView.findViewById(R.id.tv_line3);
    }
}
