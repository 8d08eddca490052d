package com.seldevan.peakhour.data.model;

import org.json.JSONObject;

/** Per-product: how often it was viewed and how it converted into requests. */
public final class SupplierAnalytics$ProductStat {
    public final String productId;
    public final String name, unit;
    public final int views, requests, units;
    /**
     * Missing keys give empty strings and 0 counts, so a partial entry still builds.
     */
    public SupplierAnalytics$ProductStat(JSONObject o) {
        productId = o.optString("product_id");
        name = o.optString("name"); unit = o.optString("unit");
        views = o.optInt("views"); requests = o.optInt("requests"); units = o.optInt("units");
        o.optDouble("revenue", 0);
    }
}
