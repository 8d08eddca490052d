package com.seldevan.peakhour.data.model;

/** An order received by a supplier. */
public final class IncomingOrder {
    public final String id, productName, unit, buyerName, buyerPhone, address, notes, status, created;
    public final int quantity;
    public final double unitPrice;
    public final boolean delivery;
    public final String paymentType, paymentMethod, paymentRef, proofUrl;
    /**
     * The parameter order differs from the field declarations: unit comes before quantity, and
     * address before buyerName. Match arguments by position carefully, because no string is
     * defaulted and any of them may be null.
     */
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
    }
}
