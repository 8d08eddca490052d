package com.seldevan.peakhour.data.model;

/**
 * Only qty can change after construction, and it starts at 0 because the constructor leaves it
 * unset.
 */
public final class Cart$Line {
    public final CatalogItem item;
    public int qty;
    public Cart$Line(CatalogItem item) { this.item = item; }
}
