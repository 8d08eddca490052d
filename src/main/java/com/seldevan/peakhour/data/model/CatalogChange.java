/*
 * Immutable carrier for one product's price and stock flag, keyed by product id; every field is
 * final.
 */
package com.seldevan.peakhour.data.model;

/** Live price/stock for a product. */
public final class CatalogChange {
    public final String productId;
    public final double price;
    public final boolean inStock;
    public CatalogChange(String productId, double price, boolean inStock) {
        this.productId = productId; this.price = price; this.inStock = inStock;
    }
}
