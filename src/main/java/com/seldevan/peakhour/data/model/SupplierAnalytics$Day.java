package com.seldevan.peakhour.data.model;

/** One day: its date and the shop visits that day. */
public final class SupplierAnalytics$Day {
    public final String date;
    public final int visits;
    /**
     * The parameters are visits then date, the reverse of the field order.
     */
    public SupplierAnalytics$Day(int visits, String date) {
        this.date = date; this.visits = visits;
    }
}
