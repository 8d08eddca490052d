package com.seldevan.peakhour.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One product a supplier sells, as it appears in the supplier's catalog, with its own name,
 * category, price and stock.
 */
public final class CatalogItem {
    public final String productId;
    public final String name;
    public final String categoryId;    // which category it's sold under
    public final String unit;          // e.g. "1kg"
    public final double price;
    public final String currency;
    public final boolean inStock;
    public final String updated;
    public final List images;   // product photos, never null
    public CatalogItem(String productId, String name, String categoryId, String unit,
                       double price, String currency, boolean inStock, String updated, List images) {
        this.productId = productId; this.name = name; this.categoryId = categoryId; this.unit = unit;
        this.price = price; this.currency = currency; this.inStock = inStock; this.updated = updated;
        // A null list becomes a new empty list, so images is never null. A non-null list is kept
        // as given, not copied, so the caller's later changes to it show here.
        this.images = images == null ? new ArrayList<>() : images;
    }
}
