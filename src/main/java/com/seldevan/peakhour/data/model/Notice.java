/*
 * Immutable notification with title, body and date text, an optional related order id, and a read
 * flag.
 */
package com.seldevan.peakhour.data.model;

public final class Notice {
    public final String id, title, body, date, orderId; public final boolean read;
    public Notice(String id, String title, String body, String date, String orderId, boolean read) {
        this.id = id; this.title = title; this.body = body; this.date = date; this.orderId = orderId; this.read = read;
    }
}
