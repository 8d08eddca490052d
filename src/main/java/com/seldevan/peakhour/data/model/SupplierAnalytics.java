package com.seldevan.peakhour.data.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shop-interest analytics for the supplier: totals for the current period and the previous one,
 * daily visits and per-product figures.
 */
public final class SupplierAnalytics {
    public final int days;
    public final SupplierAnalytics$Totals current, previous;
    public final ArrayList daily = new ArrayList<>();
    public final ArrayList products = new ArrayList<>();

    public SupplierAnalytics(JSONObject d) {
        // The period length defaults to 30 when the key is missing.
        days = d.optInt("days", 30);
        JSONObject t = d.optJSONObject("totals");
        JSONObject p = d.optJSONObject("previous");
        // A missing totals or previous object gives all-zero totals, never null.
        current = new SupplierAnalytics$Totals(t != null ? t : new JSONObject());
        previous = new SupplierAnalytics$Totals(p != null ? p : new JSONObject());
        JSONArray ds = d.optJSONArray("daily");
        // A missing array gives an empty list, and entries that are not objects are skipped.
        for (int i = 0; ds != null && i < ds.length(); i++) {
            JSONObject o = ds.optJSONObject(i);
            // Day takes visits before date.
            if (o != null) daily.add(new SupplierAnalytics$Day(o.optInt("visits"), o.optString("date")));
        }
        JSONArray ps = d.optJSONArray("products");
        for (int i = 0; ps != null && i < ps.length(); i++) {
            JSONObject o = ps.optJSONObject(i);
            if (o != null) products.add(new SupplierAnalytics$ProductStat(o));
        }
    }
}
