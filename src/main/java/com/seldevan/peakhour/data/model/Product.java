package com.seldevan.peakhour.data.model;

import java.util.ArrayList;
import java.util.Iterator;

/** A product in a category, with the offers suppliers make for it. */
public final class Product {
    public final String id;
    public final String name;
    public final String categoryId;
    public final String unit;
    public final ArrayList offers;

    /**
     * offers is kept as given, not copied. It must hold only Offer objects, because both loops
     * cast every element.
     */
    public Product(String id, String name, String categoryId, String unit, String imageUrl,
                   ArrayList offers, ArrayList images) {
        this.id = id;
        this.name = name;
        this.categoryId = categoryId;
        this.unit = unit;
        this.offers = offers;
    }

    /** Lowest in-stock price; when nothing is in stock, the lowest price of any offer, or {@code 0}. */
    public double fromPrice() {
        // An in-stock offer wins even if an out-of-stock one is cheaper.
        Offer best = cheapestInStock();
        if (best != null) return best.price;
        // If no offer is in stock, the lowest price of any offer is used. Offers at 8 and 6 give
        // 6, and an empty list gives 0.
        double min = 0;
        for (Iterator it = offers.iterator(); it.hasNext(); ) {
            Offer o = (Offer) it.next();
            if (min == 0 || o.price < min) min = o.price;
        }
        return min;
    }

    public Offer cheapestInStock() {
        Offer best = null;
        for (Iterator it = offers.iterator(); it.hasNext(); ) {
            Offer o = (Offer) it.next();
            // The strict < keeps the first offer on a tie. The result is null when the list is
            // empty or nothing is in stock.
            if (o.inStock && (best == null || o.price < best.price)) best = o;
        }
        return best;
    }
}
