package com.seldevan.peakhour.data.remote;

import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.google.common.collect.MapMaker;
import com.seldevan.peakhour.data.model.SupplierAnalytics;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads analytics for the last days. days is appended to the query without a range check. The
 * response must contain a "data" object.
 */
public final class SupplierAnalyticsTask implements Callable {
    public SupplierAnalyticsTask(com.seldevan.peakhour.data.remote.RemoteRepository maker, int i10) {
        this.maker = maker;
        this.days = i10;
    }

    @Override
    public Object call() throws IOException, JSONException {
        return new SupplierAnalytics(new JSONObject(((RemoteRepository) maker.keyStrength).get("/supplier_analytics.php?days=" + days)).getJSONObject("data"));
    }

    private final com.seldevan.peakhour.data.remote.RemoteRepository maker;
    private final int days;
}
