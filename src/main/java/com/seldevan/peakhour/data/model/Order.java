/*
 * Immutable record of a buyer's order as seen from the buyer side. It holds supplier identity and
 * contact numbers, product, quantity, price, delivery address and coordinates, status, payment
 * details and whether a review was left. The constructor copies most values as given, but
 * normalises payment text and picks one callable number.
 */
package com.seldevan.peakhour.data.model;

/** A buyer's placed request for a quote. */
public final class Order {
    public final String id, supplierId, supplierName, supplierPhone, supplierWhatsapp;
    public final String productName, unit, address, status, created;
    public final int quantity;
    public final double unitPrice;
    public final boolean delivery;
    public final boolean reviewed;     // buyer already left a rating
    public final String paymentType, paymentMethod, paymentRef;
    public final double destLat, destLng;
    /** The number to call: the supplier's phone, else its WhatsApp number. */
    public final String supplierPhoneReal;
    public Order(String id, String supplierId, String supplierName, String supplierPhone,
                 String supplierWhatsapp, String productName, String unit, int quantity,
                 double unitPrice, boolean delivery, String address, String status, String created,
                 boolean reviewed, String paymentType, String paymentMethod, String paymentRef,
                 double destLat, double destLng) {
        this.id = id; this.supplierId = supplierId; this.supplierName = supplierName;
        this.supplierPhone = supplierPhone; this.supplierWhatsapp = supplierWhatsapp;
        this.productName = productName; this.unit = unit; this.quantity = quantity; this.unitPrice = unitPrice;
        this.delivery = delivery; this.address = address; this.status = status; this.created = created;
        this.reviewed = reviewed;
        // The three payment fields become empty strings when null, so callers can test or show
        // them without null checks. The other strings are kept as passed and may be null.
        this.paymentType = paymentType == null ? "" : paymentType;
        this.paymentMethod = paymentMethod == null ? "" : paymentMethod;
        this.paymentRef = paymentRef == null ? "" : paymentRef;
        this.destLat = destLat; this.destLng = destLng;
        // Falls back to WhatsApp only when phone is null or empty. For example, phone "" with a
        // WhatsApp number set gives the WhatsApp number. If both are missing, the result is
        // whatever supplierWhatsapp holds, possibly null.
        this.supplierPhoneReal = supplierPhone == null || supplierPhone.isEmpty() ? supplierWhatsapp : supplierPhone;
    }
}
