/*
 * Binds a list of Offer records to item_offer rows, one row per list position. Each bind fills in
 * the supplier, the verified mark, a distance and freshness line, the price and the stock state. A
 * badge shows only on the in-stock offer whose supplier id matches cheapestSupplierId. Shop taps
 * go to the Store's onShop, while call and WhatsApp taps log a Track event and then hand off to
 * Contact, taking context and product from the CompareFragment held in actions.store. The owner
 * fills items and sets cheapestSupplierId and must notify the adapter after changing them, since
 * nothing here does.
 */
package com.seldevan.peakhour.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.Offer;
import com.seldevan.peakhour.data.model.Product;
import com.seldevan.peakhour.ui.common.Contact;
import com.seldevan.peakhour.ui.common.Format;
import com.seldevan.peakhour.ui.common.Store;
import com.seldevan.peakhour.ui.common.Track;

import java.util.ArrayList;

/** Offers for one product. */
public final class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.VH> {

    public final Store actions;
    /**
     * Backing list, read by position in onBindViewHolder and sized by getItemCount; the owner
     * changes it directly.
     */
    public final ArrayList<Offer> items = new ArrayList<>();
    /**
     * Supplier id compared in onBindViewHolder to decide which in-stock row shows the badge.
     */
    public String cheapestSupplierId = "";

    public OfferAdapter(Store a) { this.actions = a; }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // the row gets its layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offer, parent, false);
        return new VH(v);
    }

    /**
     * Every view state is set on both branches because holders are recycled and would otherwise
     * keep the previous offer's visibility, colour or alpha.
     */
    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        final Offer o = items.get(pos);
        Context c = h.itemView.getContext();
        h.supplier.setText(o.supplierName);
        h.verified.setVisibility(o.verified ? View.VISIBLE : View.GONE);

        // Meta line: distance · freshness, with a warning when stale
        String dist = Format.distance(o.distanceKm);
        String upd = Format.updated(o.updated);
        // When the distance text is empty, only the freshness text is shown, so no leading
        // separator appears.
        String meta = dist.isEmpty() ? upd : dist + " \u2022 " + upd;
        boolean stale = Format.isStale(o.updated);
        h.meta.setText(stale ? meta + " \u2013 confirm price" : meta);
        h.meta.setTextColor(c.getColor(stale ? R.color.amber : R.color.text_secondary));

        h.price.setText(Format.price(o.price));
        h.price.setTextColor(c.getColor(o.inStock ? R.color.primary : R.color.text_hint));

        if (o.inStock) {
            h.dot.setBackgroundResource(R.drawable.dot_stock_in);
            h.stock.setText(R.string.in_stock);
        } else {
            h.dot.setBackgroundResource(R.drawable.dot_stock_check);
            h.stock.setText(R.string.check_availability);
        }
        h.root.setAlpha(o.inStock ? 1f : 0.8f);

        // An offer matching cheapestSupplierId still gets no badge when it is out of stock.
        boolean cheapest = o.inStock && o.supplierId.equals(cheapestSupplierId);
        h.badge.setVisibility(cheapest ? View.VISIBLE : View.GONE);

        // Listeners are reassigned on each bind so they capture the offer now at this position
        // rather than one from an earlier bind.
        h.shop.setOnClickListener(v -> actions.onShop(o));
        h.itemView.setOnClickListener(v -> actions.onShop(o));
        h.call.setOnClickListener(v -> {
            // The Store's store field is cast to CompareFragment to get a context and the compared
            // product; a null product sends an empty id to Track.
            CompareFragment fragment = (CompareFragment) actions.store;
            Product product = fragment.product;
            Track.event(fragment.requireContext(), o.supplierId, product == null ? "" : product.id, "call");
            Contact.call(fragment.requireContext(), o.phone);
        });
        h.wa.setOnClickListener(v -> {
            CompareFragment fragment = (CompareFragment) actions.store;
            Product product = fragment.product;
            String message = "Hi " + o.supplierName + ", I found " + (product == null ? "" : product.name)
                    + " on PeakHour. Is it available at " + Format.price(o.price) + "?";
            Track.event(fragment.requireContext(), o.supplierId, product != null ? product.id : "", "whatsapp");
            // Fall back to the phone number when no WhatsApp number is set
            Contact.whatsapp(fragment.requireContext(), o.whatsapp.isEmpty() ? o.phone : o.whatsapp, message);
        });
    }

    @Override public int getItemCount() { return items.size(); }

    public static final class VH extends RecyclerView.ViewHolder {
        public final View root, badge, verified, dot, call, wa, shop;
        public final TextView supplier, meta, price, stock;
        public VH(@NonNull View v) {
            super(v);
            root     = v.findViewById(R.id.offer_root);
            badge    = v.findViewById(R.id.tv_badge);
            supplier = v.findViewById(R.id.tv_supplier);
            verified = v.findViewById(R.id.iv_verified);
            meta     = v.findViewById(R.id.tv_meta);
            price    = v.findViewById(R.id.tv_price);
            dot      = v.findViewById(R.id.dot_stock);
            stock    = v.findViewById(R.id.tv_stock);
            call     = v.findViewById(R.id.btn_call);
            wa       = v.findViewById(R.id.btn_wa);
            shop     = v.findViewById(R.id.btn_shop);
        }
    }
}
