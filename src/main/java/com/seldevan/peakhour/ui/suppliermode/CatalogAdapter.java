package com.seldevan.peakhour.ui.suppliermode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.CatalogItem;
import com.seldevan.peakhour.ui.common.Format;
import com.seldevan.peakhour.ui.orders.ReviewActionListener;
import com.seldevan.peakhour.ui.search.ChipClickListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Rows of the supplier's catalogue: name, price, unit and age of the price, and an in-stock switch.
 * In selection mode a tap picks the row for a bulk change instead of opening the editor.
 */
public final class CatalogAdapter extends RecyclerView.Adapter<CatalogAdapter.VH> {

    /** The screen's link: row taps and switches reach its fragment through it. */
    public final CatalogSwitchListener listener;
    public final ArrayList<CatalogItem> items = new ArrayList<>();
    /** Product ids picked in selection mode. */
    public final Set<String> selected = new LinkedHashSet<>();
    public boolean selecting;

    public CatalogAdapter(CatalogSwitchListener listener) { this.listener = listener; }

    /** Enters or leaves selection mode; either way the selection starts empty. */
    public void setSelecting(boolean on) {
        selecting = on;
        selected.clear();
        notifyDataSetChanged();
        listener.onSelectionChanged(this);
    }

    /** Picks or unpicks one product in selection mode. */
    public void toggle(String productId) {
        if (!selected.remove(productId)) selected.add(productId);
        notifyDataSetChanged();
        listener.onSelectionChanged(this);
    }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catalog, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull VH h, int position) {
        CatalogItem item = items.get(position);
        Context c = h.itemView.getContext();
        h.name.setText(item.name);
        h.price.setText(item.price > 0 ? Format.price(item.price) : "–");
        // An old price is flagged in amber, as the hub's "prices need updating" row counts it.
        boolean stale = Format.isStale(item.updated);
        String updated = Format.updated(item.updated);
        h.meta.setText(updated.isEmpty() ? item.unit : item.unit + " \u2022 " + updated);
        h.meta.setTextColor(c.getColor(stale ? R.color.amber : R.color.text_secondary));
        // The switch shows the saved state; a tap sends the new one (ReviewActionListener reads it).
        h.sw.setChecked(item.inStock);
        h.sw.setVisibility(selecting ? View.GONE : View.VISIBLE);
        h.sw.setOnClickListener(new ReviewActionListener(1, this, item, h));
        h.check.setVisibility(selecting ? View.VISIBLE : View.GONE);
        h.check.setChecked(selected.contains(item.productId));
        h.itemView.setOnClickListener(new ChipClickListener(9, this, item));
    }

    @Override public int getItemCount() { return items.size(); }

    public static final class VH extends RecyclerView.ViewHolder {
        public final TextView name, price, meta;
        public final SwitchMaterial sw;
        public final CheckBox check;

        public VH(View view) {
            super(view);
            name = view.findViewById(R.id.tv_name);
            price = view.findViewById(R.id.tv_price);
            meta = view.findViewById(R.id.tv_meta);
            sw = view.findViewById(R.id.sw);
            check = view.findViewById(R.id.cb_select);
        }
    }
}
