package com.seldevan.peakhour.data.remote;

import android.content.SharedPreferences;

import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.google.common.collect.MapMaker;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.UserPrefs;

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
    /**
     * For kind 0 the strings are supplier id, product id and event type. For any other kind they
     * are search query, category and city.
     */
    public RemoteEventSearchTask(com.seldevan.peakhour.data.remote.RemoteRepository maker, String str, String str2, String str3, int i10) {
        this.kind = i10;
        this.maker = maker;
        this.first = str;
        this.second = str2;
        this.third = str3;
    }

    @Override
    public Object call() throws IOException, JSONException {
        switch (kind) {
            case 0:
                RemoteRepository maker = this.maker;
                JSONObject body = new JSONObject().put("supplier_id", this.first).put("product_id", this.second).put("type", this.third);
                // The visitor id comes from the UserPrefs preferences, while the request goes
                // through the client held in keyStrength.
                SharedPreferences sp = ((UserPrefs) maker.keyEquivalence).sp;
                String visitorId = sp.getString("visitor_id", "");
                // Create and persist an anonymous visitor id on first use.
                if (visitorId.isEmpty()) {
                    // This yields the 36-character UUID form minus its 4 dashes, which is 32 hex
                    // characters. apply() writes asynchronously, but the id is used immediately.
                    visitorId = UUID.randomUUID().toString().replace("-", "");
                    sp.edit().putString("visitor_id", visitorId).apply();
                }
                ((RemoteRepository) maker.keyStrength).post("/track_event.php", body.put("visitor_id", visitorId).toString());
                return Boolean.TRUE;
            default:
                // All three parameters are always sent. Empty strings go out as empty values
                // rather than being dropped.
                JSONArray jSONArray = new JSONObject(((RemoteRepository) this.maker.keyStrength).get("/search.php?q=" + RemoteRepository.enc(this.first) + "&category=" + RemoteRepository.enc(this.second) + "&city=" + RemoteRepository.enc(this.third))).getJSONArray("data");
                ArrayList arrayList = new ArrayList();
                for (int i10 = 0; i10 < jSONArray.length(); i10++) {
                    arrayList.add(JsonParsers.product(jSONArray.getJSONObject(i10)));
                }
                return arrayList;
        }
    }

    private final int kind;
    private final com.seldevan.peakhour.data.remote.RemoteRepository maker;
    private final String first;
    private final String second;
    private final String third;
}
