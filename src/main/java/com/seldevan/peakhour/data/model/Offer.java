/*
 * Immutable view of one supplier's offer for a product, carrying the supplier's identity and
 * contact numbers with price, stock and distance. Product reads price and inStock from it to find
 * the cheapest offer. The constructor copies each argument as given, with no null or range checks.
 */
package com.seldevan.peakhour.data.model;

/** A single supplier's price + availability for a product. */
public final class Offer {
    public final String supplierId;
    public final String supplierName;
    public final boolean verified;
    public final double price;
    public final boolean inStock;
    public final String updated;
    public final double distanceKm;
    public final String phone;
    public final String whatsapp;

    public Offer(String supplierId, String supplierName, boolean verified, double price,
                 boolean inStock, String updated, double distanceKm,
                 String phone, String whatsapp) {
        this.supplierId = supplierId;
        this.supplierName = supplierName;
        this.verified = verified;
        this.price = price;
        this.inStock = inStock;
        this.updated = updated;
        this.distanceKm = distanceKm;
        this.phone = phone;
        this.whatsapp = whatsapp;
    }
}
