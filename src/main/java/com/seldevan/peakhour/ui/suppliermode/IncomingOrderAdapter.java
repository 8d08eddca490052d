package com.seldevan.peakhour.ui.suppliermode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.IncomingOrder;
import com.seldevan.peakhour.ui.common.Format;
import com.seldevan.peakhour.ui.common.Store;
import com.seldevan.peakhour.ui.orders.OrderAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Rows of the supplier's inbox: product, status pill, quantity and buyer lines, how long a new
 * order has waited, and the two action buttons of pending and accepted orders.
 */
public final class IncomingOrderAdapter extends RecyclerView.Adapter<IncomingOrderAdapter.VH> {

    /** Row actions go back to the inbox fragment held in {@code actions.store}. */
    public final Store actions;
    public final ArrayList<IncomingOrder> items = new ArrayList<>();
    /** Orders with a status change in flight; their buttons stay disabled until it returns. */
    public final Set<String> busy = new HashSet<>();

    public IncomingOrderAdapter(Store actions) { this.actions = actions; }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_incoming_order, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull VH h, int position) {
        IncomingOrder o = items.get(position);
        Context c = h.itemView.getContext();
        h.title.setText(o.productName);
        OrderAdapter.apply(h.pill, o.status);
        String line2 = o.quantity + " x " + o.unit;
        if (o.unitPrice > 0) line2 += " \u2022 " + Format.price(o.quantity * o.unitPrice);
        h.line2.setText(line2);
        h.line3.setText(c.getString(R.string.buyer_line, o.buyerName, o.buyerPhone));

        boolean pending = "pending".equals(o.status), accepted = "accepted".equals(o.status);
        String waited = pending ? waited(o) : "";
        h.wait.setText(waited);
        h.wait.setVisibility(waited.isEmpty() ? View.GONE : View.VISIBLE);
        // Finished orders have no actions; pending ones accept / decline, accepted ones complete /
        // call the buyer.
        h.actions.setVisibility(pending || accepted ? View.VISIBLE : View.GONE);
        h.primary.setText(pending ? R.string.accept : R.string.mark_completed);
        if (pending) h.secondary.setText(R.string.decline);
        else h.secondary.setText("Call buyer");
        boolean free = !busy.contains(o.id);
        h.primary.setEnabled(free);
        h.secondary.setEnabled(free);
        h.primary.setOnClickListener(new IncomingOrderClickListener(this, o, 0));
        h.secondary.setOnClickListener(new IncomingOrderClickListener(this, o, 1));
        h.itemView.setOnClickListener(new IncomingOrderClickListener(this, o, 2));
    }

    @Override public int getItemCount() { return items.size(); }

    /** How long a new order has waited: "12 min", "3 h", "2 d"; "" when its time is unknown. */
    static String waited(IncomingOrder o) {
        long t = o.createdAt;
        if (t <= 0) return "";
        long min = Math.max(0, (System.currentTimeMillis() - t) / 60000);
        return min < 60 ? min + " min" : min < 24 * 60 ? (min / 60) + " h" : (min / (24 * 60)) + " d";
    }

    public static final class VH extends RecyclerView.ViewHolder {
        public final LinearLayout actions;
        public final MaterialButton primary;
        public final MaterialButton secondary;
        public final TextView line2;
        public final TextView line3;
        public final TextView pill;
        public final TextView title;
        public final TextView wait;

        public VH(View view) {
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
}
