/*
 * Fetches supplier analytics for the span given by days, appended as a plain integer query
 * parameter, and wraps the reply's "data" object in a SupplierAnalytics; a reply without that
 * object throws JSONException.
 */
package com.seldevan.peakhour.data.remote;

import com.seldevan.peakhour.data.model.SupplierAnalytics;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class SupplierAnalyticsTask implements Callable {
    public SupplierAnalyticsTask(RemoteRepository repo, int days) {
        this.repo = repo;
        this.days = days;
    }

    @Override
    public Object call() throws IOException, JSONException {
        return new SupplierAnalytics(new JSONObject(repo.get("/supplier_analytics.php?days=" + days)).getJSONObject("data"));
    }

    private final RemoteRepository repo;
    private final int days;
}
