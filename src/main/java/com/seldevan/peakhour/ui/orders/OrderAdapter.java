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
import com.seldevan.peakhour.ui.notifications.NoticeAdapter$VH;
import com.seldevan.peakhour.ui.notifications.NotificationsFragment$$ExternalSyntheticLambda1;
import com.seldevan.peakhour.ui.search.ChipClickListener;
import com.seldevan.peakhour.ui.search.ProductHolder;
import com.seldevan.peakhour.ui.search.SearchCallback;

import java.util.ArrayList;

import kotlin.ResultKt;
import kotlin.jvm.JvmClassMappingKt;

import com.seldevan.peakhour.ui.common.Format;

/**
 * One adapter class serves five lists. The constructor overload sets kind, and kind fixes both the
 * holder type and the item type expected in items; an item of another type throws
 * ClassCastException on bind.
 */
public final class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Which list is shown: 0 orders, 1 categories, 2 suppliers, 3 notices, otherwise products.
    public final int kind;
    /**
     * Nothing here notifies the RecyclerView, so whoever changes this list has to.
     */
    public final ArrayList items = new ArrayList();
    /**
     * Stored as Object; its concrete type follows the constructor that was used.
     */
    public final Object onClick;

    public OrderAdapter(NotificationsFragment$$ExternalSyntheticLambda1 onClick) {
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

    public OrderAdapter(SearchCallback onClick) {
        kind = 4;
        this.onClick = onClick;
    }

    /** Shows an order's status as a coloured pill: label and tint by status. */
    public static void apply(TextView pill, String status) {
        String s = status == null ? "" : status;
        String label = s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
        int color = "pending".equals(s) ? R.color.amber : "accepted".equals(s) ? R.color.primary
                : "completed".equals(s) ? R.color.stock_in
                : "declined".equals(s) || "cancelled".equals(s) ? R.color.danger : R.color.text_secondary;
        int c = ContextCompat.getColor(pill.getContext(), color);
        pill.setText(label);
        pill.setTextColor(c);
        float dp = pill.getResources().getDisplayMetrics().density;
        pill.setPadding((int) (8 * dp), (int) (2 * dp), (int) (8 * dp), (int) (2 * dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(12 * dp);
        bg.setColor(ColorUtils.setAlphaComponent(c, 0x26));
        pill.setBackground(bg);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (kind) {
            case 0:
                return new OrderAdapter$VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order, parent, false));
            case 1:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
                DisplayMetrics dm = parent.getResources().getDisplayMetrics();
                float v = dm.density;
                // Example at density 2.75 on a 1080 px wide screen: gap 22, pad 88, and width
                // (1080 - 88 - 4 * 22) / 5 = 180 px after truncation.
                int gap = (int) (8 * v), pad = (int) (32 * v);
                // Fits five tiles across, with four gaps between them and 32dp of padding. Each
                // tile also gets gap as its end margin, so the last tile has one trailing margin.
                int w = (dm.widthPixels - pad - gap * 4) / 5;
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMarginEnd(gap);
                view.setLayoutParams(lp);
                return new CategoryHolder(view);
            case 2:
                return new SupplierHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_supplier, parent, false));
            case 3:
                return new NoticeAdapter$VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notice, parent, false));
            default:
                return new ProductHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false));
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (kind) {
            case 0:
                OrderAdapter$VH vh = (OrderAdapter$VH) holder;
                Order order = (Order) items.get(position);
                vh.product.setText(order.productName);
                apply(vh.status, order.status);
                TextView tvLine2 = vh.line2;
                int quantity = order.quantity;
                tvLine2.setText(quantity + " x " + order.unit + " • " + order.supplierName);
                String priceText = "";
                // The price is shown only when unitPrice is positive, and it is the line total.
                // For example, 3 at 250 shows the price of 750.
                if (order.unitPrice > 0) priceText = " • " + Format.price(order.unitPrice * quantity);
                vh.line3.setText(order.id + " • " + order.created + priceText);
                vh.itemView.setOnClickListener(new ChipClickListener(6, this, order));
                return;
            case 1:
                CategoryHolder vh2 = (CategoryHolder) holder;
                Category c = (Category) items.get(position);
                Context ctx = vh2.itemView.getContext();
                // getIdentifier returns 0 when no drawable has that name, and the icon is cleared
                // in that case.
                int resId = ctx.getResources().getIdentifier(c.icon, "drawable", ctx.getPackageName());
                if (resId != 0) vh2.icon.setImageResource(resId);
                else vh2.icon.setImageDrawable(null);
                vh2.name.setText(c.name);
                vh2.itemView.setOnClickListener(new ChipClickListener(3, this, c));
                return;
            case 2:
                SupplierHolder holder2 = (SupplierHolder) holder;
                Supplier s = (Supplier) items.get(position);
                ImageLoader.load(holder2.photo, s.image, R.drawable.ph_supplier);
                holder2.name.setText(s.name);
                holder2.verified.setVisibility(s.verified ? View.VISIBLE : View.GONE);
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < s.categories.size(); j++) {
                    if (j > 0) sb.append(" • ");
                    sb.append((String) s.categories.get(j));
                }
                holder2.categories.setText(sb.toString());
                if (s.inStock) {
                    holder2.dot.setBackgroundResource(R.drawable.dot_in_stock);
                    holder2.stock.setText(R.string.in_stock);
                } else {
                    holder2.dot.setBackgroundResource(R.drawable.dot_check);
                    holder2.stock.setText(R.string.check_availability);
                }
                holder2.itemView.setOnClickListener(new ChipClickListener(4, this, s));
                return;
            case 3:
                NoticeAdapter$VH holder3 = (NoticeAdapter$VH) holder;
                Notice n = (Notice) items.get(position);
                holder3.title.setText(n.title);
                // Unread notices get a bold title and a dot. Background resource 0 removes the
                // dot.
                holder3.title.setTypeface(null, n.read ? Typeface.NORMAL : Typeface.BOLD);
                holder3.body.setText(n.body);
                holder3.date.setText(n.date);
                if (n.read) {
                    holder3.dot.setBackgroundResource(0);
                } else {
                    holder3.dot.setBackgroundResource(R.drawable.dot_unread);
                }
                holder3.itemView.setOnClickListener(new ChipClickListener(5, this, n));
                return;
            default:
                ProductHolder vh3 = (ProductHolder) holder;
                Product p = (Product) items.get(position);
                Context ctx3 = vh3.itemView.getContext();
                // The icon is looked up by the name "cat_" followed by the category id; 0 means
                // none was found.
                int resId2 = ctx3.getResources().getIdentifier("cat_" + p.categoryId, "drawable", ctx3.getPackageName());
                if (resId2 != 0) vh3.icon.setImageResource(resId2);
                else vh3.icon.setImageDrawable(null);
                vh3.name.setText(p.name);
                vh3.unit.setText(p.unit);
                // sc counts all offers, in stock or not, and the label is singular only for
                // exactly 1.
                int sc = p.offers.size();
                Offer best = p.cheapestInStock();
                vh3.meta.setText(sc + (sc == 1 ? " supplier" : " suppliers"));
                if (best != null) {
                    vh3.best.setText(ctx3.getString(R.string.best_prefix, best.supplierName));
                    vh3.best.setVisibility(View.VISIBLE);
                } else {
                    vh3.best.setVisibility(View.GONE);
                }
                vh3.price.setText(Format.price(p.fromPrice()));
                vh3.itemView.setOnClickListener(new ChipClickListener(8, this, p));
                return;
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        // Every kind counts the same list.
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
}
