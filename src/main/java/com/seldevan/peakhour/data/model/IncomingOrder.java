/*
 * Immutable record of an order as a supplier receives it: product, quantity and unit price, buyer
 * contact, delivery choice, payment details and status. The constructor stores every argument
 * unchanged and derives createdAt from the created text, so orders can be compared by time.
 */
package com.seldevan.peakhour.data.model;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** An order received by a supplier. */
public final class IncomingOrder {
    public final String id, productName, unit, buyerName, buyerPhone, address, notes, status, created;
    public final int quantity;
    public final double unitPrice;
    public final boolean delivery;
    public final String paymentType, paymentMethod, paymentRef, proofUrl;
    /** created as epoch millis (UTC "yyyy-MM-dd HH:mm:ss" or ISO-8601), 0 when it does not parse. */
    public final long createdAt;
    public IncomingOrder(String id, String productName, String unit, int quantity, double unitPrice,
                         boolean delivery, String address, String buyerName, String buyerPhone,
                         String notes, String status, String created,
                         String paymentType, String paymentMethod, String paymentRef, String proofUrl) {
        this.id = id; this.productName = productName; this.unit = unit; this.quantity = quantity;
        this.unitPrice = unitPrice; this.delivery = delivery; this.address = address;
        this.buyerName = buyerName; this.buyerPhone = buyerPhone; this.notes = notes;
        this.status = status; this.created = created;
        this.paymentType = paymentType; this.paymentMethod = paymentMethod; this.paymentRef = paymentRef;
        this.proofUrl = proofUrl;
        // Stays 0 if parsing fails, including when created is null, because replace then throws
        // and the catch below absorbs it.
        long t = 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Swapping T for a space lets the yyyy-MM-ddTHH:mm:ss form match the pattern. parse
            // reads only the leading text it needs, so a trailing Z, fraction or offset is ignored
            // and the time is taken as UTC.
            t = f.parse(created.replace('T', ' ')).getTime();
        } catch (Exception ignored) {
            // unknown format: sorts first
        }
        this.createdAt = t;
    }
}
