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
    public final Totals current, previous;
    public final ArrayList<Day> daily = new ArrayList<>();
    public final ArrayList<ProductStat> products = new ArrayList<>();

    public SupplierAnalytics(JSONObject d) {
        // The period length defaults to 30 when the key is missing.
        days = d.optInt("days", 30);
        JSONObject t = d.optJSONObject("totals");
        JSONObject p = d.optJSONObject("previous");
        // A missing totals or previous object gives all-zero totals, never null.
        current = new Totals(t != null ? t : new JSONObject());
        previous = new Totals(p != null ? p : new JSONObject());
        JSONArray ds = d.optJSONArray("daily");
        // A missing array gives an empty list, and entries that are not objects are skipped.
        for (int i = 0; ds != null && i < ds.length(); i++) {
            JSONObject o = ds.optJSONObject(i);
            // Day takes visits before date.
            if (o != null) daily.add(new Day(o.optInt("visits"), o.optString("date")));
        }
        JSONArray ps = d.optJSONArray("products");
        for (int i = 0; ps != null && i < ps.length(); i++) {
            JSONObject o = ps.optJSONObject(i);
            if (o != null) products.add(new ProductStat(o));
        }
    }

    /** Totals for one period (current or previous). */
    public static final class Totals {
        /**
         * conversion() uses storeViews and requests. 5 requests over 40 views gives 12.5, the result
         * is capped at 100, and it is 0 when storeViews is 0.
         */
        public final int storeViews, uniqueVisitors, productViews;
        public final int calls, whatsapp, directions, requests, completed;
        public final double revenue;
        /** Tile figures: store visits, calls + WhatsApp taps, and revenue. */
        public final int visits, contacts;
        public final double salesMad;

        /**
         * Missing keys read as 0, so an empty object gives all-zero totals.
         */
        public Totals(JSONObject o) {
            storeViews = o.optInt("store_views"); uniqueVisitors = o.optInt("unique_visitors");
            productViews = o.optInt("product_views");
            calls = o.optInt("calls"); whatsapp = o.optInt("whatsapp"); directions = o.optInt("directions");
            requests = o.optInt("requests"); completed = o.optInt("completed");
            revenue = o.optDouble("revenue", 0);
            visits = storeViews; contacts = calls + whatsapp; salesMad = revenue;
        }

        /** Shop-interest → request conversion, as a 0–100 figure for display. */
        public double conversion() { return storeViews > 0 ? Math.min(100.0, 100.0 * requests / storeViews) : 0; }
    }

    /** One day: its date and the shop visits that day. */
    public static final class Day {
        public final String date;
        public final int visits;
        /**
         * The parameters are visits then date, the reverse of the field order.
         */
        public Day(int visits, String date) {
            this.date = date; this.visits = visits;
        }
    }

    /** Per-product: how often it was viewed and how it converted into requests. */
    public static final class ProductStat {
        public final String productId;
        public final String name, unit;
        public final int views, requests, units;
        /**
         * Missing keys give empty strings and 0 counts, so a partial entry still builds.
         */
        public ProductStat(JSONObject o) {
            productId = o.optString("product_id");
            name = o.optString("name"); unit = o.optString("unit");
            views = o.optInt("views"); requests = o.optInt("requests"); units = o.optInt("units");
            o.optDouble("revenue", 0);
        }
    }
}
