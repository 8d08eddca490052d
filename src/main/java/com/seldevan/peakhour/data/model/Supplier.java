/*
 * Immutable summary of one supplier: identity, city, verified and stock flags, category list,
 * contact numbers, rating and shop coordinates. The categories list is stored as passed rather
 * than copied, so changes made through the caller's reference show up here.
 */
package com.seldevan.peakhour.data.model;

import java.util.ArrayList;

public final class Supplier {
    public final String id;
    public final String name;
    public final String city;
    public final boolean verified;
    public final boolean inStock;
    public final ArrayList categories;    // categories it sells across
    public final String image;          // shop's profile photo
    public final String phone;
    public final String whatsapp;
    public final double rating;
    public final double lat, lng;       // shop location (0 = unknown)
    public Supplier(String id, String name, String city, boolean verified, boolean inStock,
                    ArrayList categories, String image, String phone, String whatsapp, double rating,
                    double lat, double lng) {
        this.id = id; this.name = name; this.city = city; this.verified = verified; this.inStock = inStock;
        this.categories = categories;
        this.image = image; this.phone = phone; this.whatsapp = whatsapp; this.rating = rating;
        this.lat = lat; this.lng = lng;
    }

    /**
     * Only exactly 0,0 counts as unknown, so a shop at latitude 0 with a nonzero longitude still
     * counts as located.
     */
    public boolean hasLocation() { return lat != 0 || lng != 0; }
}
