package com.seldevan.peakhour.data.model;

import java.util.Collection;
import java.util.LinkedHashMap;

/** The shop screen's cart: one line per product id, in the order they were added. */
public final class Cart {
    public final LinkedHashMap<String, Line> lines = new LinkedHashMap<>();

    public Collection<Line> lines() { return lines.values(); }

    /** Adds one more of the item, starting a line for it when there is none. */
    public void add(CatalogItem item) {
        Line line = lines.get(item.productId);
        if (line == null) lines.put(item.productId, line = new Line(item));
        line.qty++;
    }

    public void clear() { lines.clear(); }

    public boolean isEmpty() { return lines.isEmpty(); }

    /**
     * Only qty can change after construction, and it starts at 0 because the constructor leaves it
     * unset.
     */
    public static final class Line {
        public final CatalogItem item;
        public int qty;
        public Line(CatalogItem item) { this.item = item; }
    }
}
