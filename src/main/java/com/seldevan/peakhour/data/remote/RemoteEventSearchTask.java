/*
 * Either records an event or runs a product search, chosen by kind; first, second and third mean
 * different things in each branch. For kind 0 they are the supplier id, product id and event type,
 * posted together with a stored visitor id. For any other kind they are the search text, category
 * and city, sent as encoded query parameters, and the reply becomes a list of products.
 */
package com.seldevan.peakhour.data.remote;

import android.content.SharedPreferences;

import com.seldevan.peakhour.data.JsonParsers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event tracking and product search, each taking three strings.
 */
public final class RemoteEventSearchTask implements Callable {
    public RemoteEventSearchTask(RemoteRepository repo, String first, String second, String third, int kind) {
        this.kind = kind;
        this.repo = repo;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public Object call() throws IOException, JSONException {
        switch (kind) {
            case 0:
                JSONObject body = new JSONObject().put("supplier_id", this.first).put("product_id", this.second).put("type", this.third);
                // The visitor id comes from the UserPrefs preferences, while the request goes
                // through the repository held in repo.
                SharedPreferences sp = repo.prefs.sp;
                String visitorId = sp.getString("visitor_id", "");
                // Create and persist an anonymous visitor id on first use.
                if (visitorId.isEmpty()) {
                    // A random UUID with its four hyphens removed gives a 32-character hex id.
                    visitorId = UUID.randomUUID().toString().replace("-", "");
                    // apply writes to disk in the background but updates the in-memory value at
                    // once, so later calls read the same id.
                    sp.edit().putString("visitor_id", visitorId).apply();
                }
                repo.post("/track_event.php", body.put("visitor_id", visitorId).toString());
                return Boolean.TRUE;
            default:
                // The reply must hold a "data" array or this throws JSONException; each element
                // goes through JsonParsers.product, and an empty array gives an empty list.
                JSONArray productsJson = new JSONObject(repo.get("/search.php?q=" + RemoteRepository.enc(this.first) + "&category=" + RemoteRepository.enc(this.second) + "&city=" + RemoteRepository.enc(this.third))).getJSONArray("data");
                ArrayList products = new ArrayList();
                for (int i = 0; i < productsJson.length(); i++) {
                    products.add(JsonParsers.product(productsJson.getJSONObject(i)));
                }
                return products;
        }
    }

    private final int kind;
    private final RemoteRepository repo;
    private final String first;
    private final String second;
    private final String third;
}
