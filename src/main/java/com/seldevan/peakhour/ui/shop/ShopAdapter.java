package com.seldevan.peakhour.ui.shop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.Cart;
import com.seldevan.peakhour.data.model.CatalogItem;
import com.seldevan.peakhour.ui.common.ImageLoader;
import com.seldevan.peakhour.ui.common.StoryRingView;
import com.seldevan.peakhour.ui.common.Track;

import java.util.ArrayList;
import java.util.List;

import com.seldevan.peakhour.ui.common.Format;

/** Product grid: image, name, unit, price, story ring and the per-item cart stepper ("-   1   +"). */
public final class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.VH> {

    public final Cart cart;
    public final ShopFragment listener;   // host fragment the cell taps act on
    public final ArrayList<CatalogItem> all = new ArrayList<>();   // full catalog
    public final ArrayList<CatalogItem> items = new ArrayList<>();  // currently shown
    public String query = "";   // search filter text

    /**
     * listener is the fragment every tap acts on, and it holds the cart and the grid.
     */
    public ShopAdapter(Cart cart, ShopFragment listener) { this.cart = cart; this.listener = listener; }

    /** Filter the live grid — an empty query shows only in-stock items; a search shows matching in-stock items first, then matching out-of-stock ones. */
    public void applyFilter() {
        // Rebuilds items from all on every call; all itself is never filtered.
        items.clear();
        // Out-of-stock matches go after the in-stock matches
        List<CatalogItem> inStock = new ArrayList<>();
        List<CatalogItem> outOfStock = new ArrayList<>();
        for (CatalogItem it : all) {
            // An empty query matches everything. The name is lower-cased but query is compared as
            // stored, so it must already be lower case to match.
            boolean matchesQuery = query.isEmpty() || it.name.toLowerCase().contains(query);
            if (matchesQuery) {
                if (it.inStock) inStock.add(it);
                else if (!query.isEmpty()) outOfStock.add(it);   // only show OOS when actively searching
            }
        }
        items.addAll(inStock);
        items.addAll(outOfStock);
        // The whole list is replaced, so a full refresh rather than per-item changes.
        notifyDataSetChanged();
    }

    /** Sets the search text (trimmed, lower case) and refilters. */
    public void setFilter(String text) {
        query = text.trim().toLowerCase();
        applyFilter();
    }

    /** Replaces the full catalog and refilters. */
    public void setItems(List<CatalogItem> list) {
        all.clear();
        all.addAll(list);
        applyFilter();
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_product, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        CatalogItem item = items.get(pos);
        // capture item so lambdas reference the correct element even after re-bind
        final CatalogItem it = item;
        Cart.Line line = cart.lines.get(it.productId);
        // No cart line means a quantity of zero.
        int qty = line == null ? 0 : line.qty;
        // An out-of-stock item never counts as in the cart, even if a line for it exists.
        boolean inCart = it.inStock && qty > 0;
        Context ctx = h.itemView.getContext();

        h.name.setText(it.name);
        h.unit.setText(it.unit);
        h.price.setText(Format.price(it.price));

        // The item's first image, with its category drawable (or the generic placeholder) as the fallback.
        int identifier = ctx.getResources().getIdentifier("cat_" + it.categoryId, "drawable", ctx.getPackageName());
        // getIdentifier returns 0 when no drawable with that name exists.
        int placeholder = identifier != 0 ? identifier : R.drawable.ph_supplier;
        // A null URL leaves only the placeholder.
        ImageLoader.load(h.photo, it.images.isEmpty() ? null : (String) it.images.get(0), placeholder);

        // One ring segment per image; zero images gives zero segments.
        h.ring.setSegments(it.images.size());

        // The cart stepper only shows once the item is in the cart.
        h.stepper.setVisibility(inCart ? View.VISIBLE : View.GONE);
        // The quantity text is only set while the stepper is visible.
        if (inCart) h.qty.setText(String.valueOf(qty));

        // Soft background when out of stock, a tint when in cart; out-of-stock cells are dimmed.
        int bg = !it.inStock ? R.color.surface_soft : inCart ? R.color.primary_tint : android.R.color.white;
        h.card.setCardBackgroundColor(ctx.getColor(bg));
        float alpha = it.inStock ? 1f : 0.5f;
        h.name.setAlpha(alpha); h.unit.setAlpha(alpha); h.price.setAlpha(alpha); h.photo.setAlpha(alpha);

        // Lambdas capture `it` directly so they remain stable after rebinds; the current adapter
        // index is re-found via indexOf rather than trusting a captured position.
        // Tap the cell → move it into / out of the cart.
        h.card.setOnClickListener(x -> onToggle(it));
        // Tap the story ring → open the full item screen.
        h.ring.setOnClickListener(x -> onOpen(it));
        h.plus.setOnClickListener(x -> onAdd(it));
        h.minus.setOnClickListener(x -> onRemove(it));
    }

    @Override public int getItemCount() { return items.size(); }

    private void onToggle(CatalogItem item) {
        if (item.inStock) {
            Cart hostCart = listener.cart;
            Cart.Line line = hostCart.lines.get(item.productId);
            // Tapping an item already in the cart drops its whole line, whatever the quantity.
            if ((line != null ? line.qty : 0) > 0) hostCart.lines.remove(item.productId);
            else hostCart.add(item);
            refresh(item);
        } else {
            // Out-of-stock taps leave the cart unchanged and only show a toast.
            Toast.makeText(listener.requireContext(), R.string.shop_out_of_stock_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void onOpen(CatalogItem item) {
        Context context = listener.requireContext();
        // Falls back to an empty supplier id if the host has none.
        String supplierId = listener.requireArguments().getString("id", "");
        Track.event(context, supplierId, item.productId, "product_view");
        MainActivity activity = (MainActivity) listener.requireActivity();
        String supplierName = listener.requireArguments().getString("name", "");
        Fragment detail = new ItemDetailFragment();
        Bundle args = new Bundle();
        args.putString("name", item.name);
        args.putString("unit", item.unit);
        args.putDouble("price", item.price);
        args.putBoolean("stock", item.inStock);
        args.putString("updated", item.updated);
        args.putString("cat", item.categoryId);
        // putStringArrayList takes an ArrayList, so the images are copied into one.
        args.putStringArrayList("images", new ArrayList<>(item.images));
        args.putString("supplier", supplierName);
        detail.setArguments(args);
        activity.push(detail);
    }

    private void onAdd(CatalogItem item) {
        listener.cart.add(item);
        refresh(item);
    }

    private void onRemove(CatalogItem item) {
        Cart hostCart = listener.cart;
        Cart.Line line = hostCart.lines.get(item.productId);
        // Decrements the line in place and removes it at zero, e.g. 1 → 0 removes it, 3 → 2 keeps
        // it. Without a line nothing changes but the cell still refreshes.
        if (line != null && --line.qty <= 0) hostCart.lines.remove(item.productId);
        refresh(item);
    }

    /** Rebinds the item's cell in the host's grid and updates the host's cart summary. */
    private void refresh(CatalogItem item) {
        ShopAdapter adapter = listener.adapter;
        // indexOf goes by equals; -1 when the item is filtered out, and then only the cart summary
        // updates.
        int index = adapter.items.indexOf(item);
        if (index >= 0) adapter.notifyItemChanged(index);
        listener.updateCart();
    }

    /**
     * Looks up the cell's views once so binding does not repeat findViewById.
     */
    public static final class VH extends RecyclerView.ViewHolder {
        public final MaterialCardView card; public final StoryRingView ring; public final ImageView photo;
        public final TextView name, unit, price, qty, plus, minus; public final View stepper;
        public VH(View v) {
            super(v);
            card = v.findViewById(R.id.card); ring = v.findViewById(R.id.ring);
            photo = v.findViewById(R.id.iv_photo);
            name = v.findViewById(R.id.tv_name); unit = v.findViewById(R.id.tv_unit); price = v.findViewById(R.id.tv_price);
            qty = v.findViewById(R.id.tv_qty); plus = v.findViewById(R.id.btn_plus); minus = v.findViewById(R.id.btn_minus);
            stepper = v.findViewById(R.id.stepper);
        }
    }
}
