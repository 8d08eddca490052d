/*
 * Immutable bundle of what a buyer submits when asking a supplier for a quote: supplier and
 * product identity, quantity and unit price, delivery choice with address and coordinates, buyer
 * contact, notes, payment details and an optional base64 proof photo. Every field is copied as
 * passed except proofFrom.
 */
package com.seldevan.peakhour.data.model;

public final class QuoteRequest {
    public final String supplierId, supplierName;
    public final String productId, productName, unit;
    public final int quantity;
    public final double unitPrice;
    public final boolean delivery;
    public final String address, buyerName, buyerPhone, notes;
    public final String paymentType, paymentMethod, paymentRef;
    public final String proofBase64;   // proof photo, base64
    public final String proofFrom;     // never null
    public final double destLat, destLng;   // delivery destination coordinates
    public QuoteRequest(String supplierId, String supplierName, String productId, String productName,
                        String unit, int quantity, double unitPrice, boolean delivery, String address,
                        String buyerName, String buyerPhone, String notes,
                        String paymentType, String paymentMethod, String paymentRef, String proofBase64,
                        String proofFrom, double destLat, double destLng) {
        this.supplierId = supplierId; this.supplierName = supplierName; this.productId = productId;
        this.productName = productName; this.unit = unit; this.quantity = quantity;
        this.unitPrice = unitPrice; this.delivery = delivery; this.address = address;
        this.buyerName = buyerName; this.buyerPhone = buyerPhone; this.notes = notes;
        this.paymentType = paymentType; this.paymentMethod = paymentMethod; this.paymentRef = paymentRef;
        this.proofBase64 = proofBase64;
        // A null proofFrom becomes an empty string, which is what backs the never-null note on the
        // field. proofBase64 gets no such default and may be null.
        this.proofFrom = proofFrom == null ? "" : proofFrom;
        this.destLat = destLat; this.destLng = destLng;
    }
}
