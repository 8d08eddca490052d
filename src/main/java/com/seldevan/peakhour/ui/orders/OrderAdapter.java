/*
 * One RecyclerView adapter serves five lists, and the constructor fixes which one by the type of
 * click object it receives. That choice is stored in kind, which decides both the row layout and
 * the holder built in onCreateViewHolder. In onBindViewHolder, kind also decides which model class
 * each item in items is cast to. Each bound row gets a fresh ChipClickListener that carries a
 * code, this adapter and the row's item. The static apply method styles an order's status pill and
 * is usable outside the adapter.
 */
package com.seldevan.peakhour.ui.orders;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.Category;
import com.seldevan.peakhour.data.model.Notice;
import com.seldevan.peakhour.data.model.Offer;
import com.seldevan.peakhour.data.model.Order;
import com.seldevan.peakhour.data.model.Product;
import com.seldevan.peakhour.data.model.Supplier;
import com.seldevan.peakhour.ui.common.ImageLoader;
import com.seldevan.peakhour.ui.home.CategoryHolder;
import com.seldevan.peakhour.ui.home.CategoryClick;
import com.seldevan.peakhour.ui.home.SupplierAdapter;
import com.seldevan.peakhour.ui.home.SupplierHolder;
import com.seldevan.peakhour.ui.home.SupplierClick;
import com.seldevan.peakhour.ui.notifications.NoticeHolder;
import com.seldevan.peakhour.ui.notifications.NoticeClick;
import com.seldevan.peakhour.ui.search.ChipClickListener;
import com.seldevan.peakhour.ui.search.ProductHolder;
import com.seldevan.peakhour.ui.search.SearchCallback;

import java.util.ArrayList;

import com.seldevan.peakhour.ui.common.Format;

public final class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Which list is shown: 0 orders, 1 categories, 2 suppliers, 3 notices, otherwise products.
    public final int kind;
    /**
     * Filled from outside, since no method here adds to it. Every element must be the model class
     * matching kind, because binding casts without checking.
     */
    public final ArrayList items = new ArrayList();
    /**
     * Held as Object so one field can serve all five constructors, and its real type matches kind.
     */
    public final Object onClick;

    public OrderAdapter(NoticeClick onClick) {
        kind = 3;
        this.onClick = onClick;
    }

    public OrderAdapter(SupplierClick onClick) {
        kind = 0;
        this.onClick = onClick;
    }

    public OrderAdapter(CategoryClick onClick) {
        kind = 1;
        this.onClick = onClick;
    }

    public OrderAdapter(SupplierAdapter.OnClick onClick) {
        kind = 2;
        this.onClick = onClick;
    }

    /**
     * Kind 4 has no case in either switch in onCreateViewHolder or onBindViewHolder, so it reaches
     * the default branch and shows product rows.
     */
    public OrderAdapter(SearchCallback onClick) {
        kind = 4;
        this.onClick = onClick;
    }

    /** Shows an order's status as a coloured pill: label and tint by status. */
    public static void apply(TextView pill, String status) {
        // A null status is treated as empty, giving a blank label and the text_secondary colour.
        String s = status == null ? "" : status;
        // Only the first character is upper-cased, so "pending" becomes "Pending" and "in_transit"
        // becomes "In_transit".
        String label = s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
        // Matching is exact and case-sensitive, so "Pending", or any status not listed here, falls
        // through to text_secondary.
        int color = "pending".equals(s) ? R.color.amber : "accepted".equals(s) ? R.color.primary
                : "completed".equals(s) ? R.color.stock_in
                : "declined".equals(s) || "cancelled".equals(s) ? R.color.danger : R.color.text_secondary;
        int c = ContextCompat.getColor(pill.getContext(), color);
        pill.setText(label);
        pill.setTextColor(c);
        // Density converts dp to pixels. At density 2.0 the padding is 16, 4, 16 and 4 px and the
        // corner radius is 24 px.
        float dp = pill.getResources().getDisplayMetrics().density;
        pill.setPadding((int) (8 * dp), (int) (2 * dp), (int) (8 * dp), (int) (2 * dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(12 * dp);
        // The background uses the text colour with alpha 0x26 (38 of 255, about 15% opacity), so
        // the pill is a faint tint of its own label colour.
        bg.setColor(ColorUtils.setAlphaComponent(c, 0x26));
        pill.setBackground(bg);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row in one adapter uses the same layout and holder, chosen
        // by kind.
        switch (kind) {
            case 0:
                return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order, parent, false));
            case 1:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
                DisplayMetrics dm = parent.getResources().getDisplayMetrics();
                float density = dm.density;
                int gap = (int) (8 * density), pad = (int) (32 * density);
                // The width is sized so five tiles fit across the screen. With widthPixels 1080
                // and density 2.75, gap is 22 and pad is 88, so w is (1080 - 88 - 88) / 5 = 180
                // after integer division.
                int w = (dm.widthPixels - pad - gap * 4) / 5;
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMarginEnd(gap);
                view.setLayoutParams(lp);
                return new CategoryHolder(view);
            case 2:
                return new SupplierHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_supplier, parent, false));
            case 3:
                return new NoticeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notice, parent, false));
            default:
                return new ProductHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false));
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (kind) {
            case 0:
                VH orderHolder = (VH) holder;
                // Both this cast and the holder cast above throw ClassCastException if items holds
                // another type.
                Order order = (Order) items.get(position);
                orderHolder.product.setText(order.productName);
                apply(orderHolder.status, order.status);
                TextView tvLine2 = orderHolder.line2;
                int quantity = order.quantity;
                // For example, 3, "kg" and "Acme" give "3 x kg • Acme".
                tvLine2.setText(quantity + " x " + order.unit + " • " + order.supplierName);
                String priceText = "";
                // The price part is added only when unitPrice is positive. It passes the line
                // total to Format.price, so 250 and a quantity of 4 pass 1000.
                if (order.unitPrice > 0) priceText = " • " + Format.price(order.unitPrice * quantity);
                orderHolder.line3.setText(order.id + " • " + order.created + priceText);
                // A new listener is made on each bind, so a recycled row always points at its
                // current item.
                orderHolder.itemView.setOnClickListener(new ChipClickListener(6, this, order));
                return;
            case 1:
                CategoryHolder categoryHolder = (CategoryHolder) holder;
                Category c = (Category) items.get(position);
                Context ctx = categoryHolder.itemView.getContext();
                // getIdentifier returns 0 when no drawable has that name, and the icon is cleared
                // in that case.
                int resId = ctx.getResources().getIdentifier(c.icon, "drawable", ctx.getPackageName());
                // Clearing the image matters because a recycled holder would otherwise keep the
                // previous category's icon.
                if (resId != 0) categoryHolder.icon.setImageResource(resId);
                else categoryHolder.icon.setImageDrawable(null);
                categoryHolder.name.setText(c.name);
                categoryHolder.itemView.setOnClickListener(new ChipClickListener(3, this, c));
                return;
            case 2:
                SupplierHolder supplierHolder = (SupplierHolder) holder;
                Supplier s = (Supplier) items.get(position);
                ImageLoader.load(supplierHolder.photo, s.image, R.drawable.ph_supplier);
                supplierHolder.name.setText(s.name);
                supplierHolder.verified.setVisibility(s.verified ? View.VISIBLE : View.GONE);
                StringBuilder sb = new StringBuilder();
                // Joins the names with " • ", so ["Dairy", "Bakery"] gives "Dairy • Bakery" and an
                // empty list gives an empty string. Each element must be a String.
                for (int j = 0; j < s.categories.size(); j++) {
                    if (j > 0) sb.append(" • ");
                    sb.append((String) s.categories.get(j));
                }
                supplierHolder.categories.setText(sb.toString());
                // Both branches set the dot and the text, so a recycled row never keeps the other
                // state.
                if (s.inStock) {
                    supplierHolder.dot.setBackgroundResource(R.drawable.dot_in_stock);
                    supplierHolder.stock.setText(R.string.in_stock);
                } else {
                    supplierHolder.dot.setBackgroundResource(R.drawable.dot_check);
                    supplierHolder.stock.setText(R.string.check_availability);
                }
                supplierHolder.itemView.setOnClickListener(new ChipClickListener(4, this, s));
                return;
            case 3:
                NoticeHolder noticeHolder = (NoticeHolder) holder;
                Notice n = (Notice) items.get(position);
                noticeHolder.title.setText(n.title);
                // Unread notices get a bold title and read ones a normal title, and this is reset
                // on every bind.
                noticeHolder.title.setTypeface(null, n.read ? Typeface.NORMAL : Typeface.BOLD);
                noticeHolder.body.setText(n.body);
                noticeHolder.date.setText(n.date);
                if (n.read) {
                    // Resource 0 removes the background, hiding the unread dot.
                    noticeHolder.dot.setBackgroundResource(0);
                } else {
                    noticeHolder.dot.setBackgroundResource(R.drawable.dot_unread);
                }
                noticeHolder.itemView.setOnClickListener(new ChipClickListener(5, this, n));
                return;
            default:
                ProductHolder productHolder = (ProductHolder) holder;
                Product p = (Product) items.get(position);
                Context productCtx = productHolder.itemView.getContext();
                // The icon is looked up by the name "cat_" followed by the category id. A missing
                // drawable returns 0 and clears the icon, as with categories.
                int productIconRes = productCtx.getResources().getIdentifier("cat_" + p.categoryId, "drawable", productCtx.getPackageName());
                if (productIconRes != 0) productHolder.icon.setImageResource(productIconRes);
                else productHolder.icon.setImageDrawable(null);
                productHolder.name.setText(p.name);
                productHolder.unit.setText(p.unit);
                // offerCount counts all offers, in stock or not, and the label is singular only for
                // exactly 1.
                int offerCount = p.offers.size();
                Offer best = p.cheapestInStock();
                // For example, 1 offer gives "1 supplier", while 0 or 3 offers give "0 suppliers"
                // or "3 suppliers".
                productHolder.meta.setText(offerCount + (offerCount == 1 ? " supplier" : " suppliers"));
                // The "best" line is hidden when cheapestInStock returns null, and it is shown
                // again on rebind when the method returns an offer.
                if (best != null) {
                    productHolder.best.setText(productCtx.getString(R.string.best_prefix, best.supplierName));
                    productHolder.best.setVisibility(View.VISIBLE);
                } else {
                    productHolder.best.setVisibility(View.GONE);
                }
                // The price comes from fromPrice whether or not a best offer exists.
                productHolder.price.setText(Format.price(p.fromPrice()));
                productHolder.itemView.setOnClickListener(new ChipClickListener(8, this, p));
                return;
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        // Every branch returns items.size(), so the count is the list length for any kind.
        switch (kind) {
            case 0:
                return items.size();
            case 1:
                return items.size();
            case 2:
                return items.size();
            case 3:
                return items.size();
            case 4:
                return items.size();
            default:
                return items.size();
        }
    }

    /**
     * Holds the order row's four text views, looked up once per inflation. It is used only when
     * kind is 0.
     */
    public static final class VH extends RecyclerView.ViewHolder {
        public final TextView product;
        public final TextView status;
        public final TextView line2;
        public final TextView line3;

        public VH(View itemView) {
            super(itemView);
            product = itemView.findViewById(R.id.tv_product);
            status = itemView.findViewById(R.id.tv_status);
            line2 = itemView.findViewById(R.id.tv_line2);
            line3 = itemView.findViewById(R.id.tv_line3);
        }
    }
}
