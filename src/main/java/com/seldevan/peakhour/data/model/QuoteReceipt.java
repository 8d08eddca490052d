/*
 * Immutable holder for one id, the only field kept here.
 */
package com.seldevan.peakhour.data.model;

public final class QuoteReceipt {
    public final String id;
    public QuoteReceipt(String id) { this.id = id; }
}
