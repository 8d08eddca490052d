package com.seldevan.peakhour.data.model;

import org.json.JSONObject;

/** Totals for one period (current or previous). */
public final class SupplierAnalytics$Totals {
    /**
     * conversion() uses storeViews and requests. 5 requests over 40 views gives 12.5, the result
     * is capped at 100, and it is 0 when storeViews is 0.
     */
    public final int storeViews, uniqueVisitors, productViews;
    public final int calls, whatsapp, directions, requests, completed;
    public final double revenue;

    /**
     * Missing keys read as 0, so an empty object gives all-zero totals.
     */
    public SupplierAnalytics$Totals(JSONObject o) {
        storeViews = o.optInt("store_views"); uniqueVisitors = o.optInt("unique_visitors");
        productViews = o.optInt("product_views");
        calls = o.optInt("calls"); whatsapp = o.optInt("whatsapp"); directions = o.optInt("directions");
        requests = o.optInt("requests"); completed = o.optInt("completed");
        revenue = o.optDouble("revenue", 0);
    }

    /** Shop-interest → request conversion, as a 0–100 figure for display. */
    public double conversion() { return storeViews > 0 ? Math.min(100.0, 100.0 * requests / storeViews) : 0; }
}
