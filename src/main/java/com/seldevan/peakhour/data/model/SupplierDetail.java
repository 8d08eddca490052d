package com.seldevan.peakhour.data.model;

import java.util.ArrayList;

/** A supplier's business info plus everything they sell. */
public final class SupplierDetail {
    public final Supplier supplier;
    public final String address, hours, about;
    public final int reviewCount;
    public final ArrayList items;
    /** Filled by the repository from /reviews.php. */
    public final ArrayList<Review> reviews = new ArrayList<>();
    /**
     * supplier and items are kept as given, not copied, so later changes to the list show here.
     */
    public SupplierDetail(Supplier supplier, String address, String hours, String about,
                          int reviewCount, ArrayList items) {
        this.supplier = supplier; this.address = address; this.hours = hours;
        this.about = about; this.reviewCount = reviewCount; this.items = items;
    }
}
