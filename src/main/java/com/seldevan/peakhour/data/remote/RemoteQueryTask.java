/*
 * Runs one backend call on a single string value whose meaning depends on kind, and converts the
 * reply. Kinds 0, 2 and 3 read the reply's "data" part as reviews, a supplier list or a supplier
 * detail with its products. Kind 1 returns the message from an OTP request, and kind 4 parses
 * payment methods. Kinds 5 to 7 and the default each post one field and return Boolean.TRUE
 * without reading the reply.
 */
package com.seldevan.peakhour.data.remote;

import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.model.CatalogItem;
import com.seldevan.peakhour.data.model.Review;
import com.seldevan.peakhour.data.model.Supplier;
import com.seldevan.peakhour.data.model.SupplierDetail;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend calls taking one string argument, selected by {@code kind}: reviews, OTP request, suppliers
 * by city, supplier detail, payment methods, and a few single-field POSTs.
 */
public final class RemoteQueryTask implements Callable {
    public RemoteQueryTask(RemoteRepository repo, String value, int kind) {
        this.kind = kind;
        this.repo = repo;
        this.value = value;
    }

    @Override
    public Object call() throws IOException, JSONException {
        switch (kind) {
            case 0:
                // The supplier id is escaped through RemoteRepository.enc before being placed in the query
                // string.
                JSONArray reviewsJson = new JSONObject(repo.get("/reviews.php?supplier_id=" + RemoteRepository.enc(value))).getJSONArray("data");
                ArrayList reviews = new ArrayList();
                for (int i = 0; i < reviewsJson.length(); i++) {
                    JSONObject o = reviewsJson.getJSONObject(i);
                    // A missing rating becomes 0 and missing strings become empty.
                    reviews.add(new Review(o.optInt("rating"), o.optString("user_name"), o.optString("comment"), o.optString("date"), o.optString("user_photo")));
                }
                return reviews;
            case 1:
                // An absent message yields an empty string, but a reply without a "data" object
                // throws JSONException.
                return new JSONObject(repo.request("POST", "/otp_request.php", new JSONObject().put("phone", value).toString())).getJSONObject("data").optString("message", "");
            case 2:
                // The city is form-encoded as UTF-8 by URLEncoder, so "New Town" goes out as
                // "New+Town".
                JSONArray suppliersJson = new JSONObject(repo.get("/suppliers.php?city=" + URLEncoder.encode(value, "UTF-8"))).getJSONArray("data");
                ArrayList suppliers = new ArrayList();
                for (int i = 0; i < suppliersJson.length(); i++) {
                    suppliers.add(JsonParsers.supplier(suppliersJson.getJSONObject(i)));
                }
                return suppliers;
            case 3:
                JSONObject detail = new JSONObject(repo.get("/supplier.php?id=" + RemoteRepository.enc(value))).getJSONObject("data");
                ArrayList items = new ArrayList();
                // The products array is optional; without it the detail carries an empty item list
                // rather than failing.
                JSONArray products = detail.optJSONArray("products");
                if (products != null) {
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject o = products.getJSONObject(i);
                        // When absent, price defaults to 0 and currency to "USD".
                        items.add(new CatalogItem(o.optString("product_id"), o.optString("name"), o.optString("category"), o.optString("unit"), o.optDouble("price", 0.0d), o.optString("currency", "USD"), o.optBoolean("in_stock"), o.optString("updated"), JsonParsers.imageList(o)));
                    }
                }
                // The supplier summary is parsed from the same data object that holds address,
                // hours and about; review_count defaults to 0.
                Supplier supplier = JsonParsers.supplier(detail);
                return new SupplierDetail(supplier, detail.optString("address"), detail.optString("hours"), detail.optString("about"), detail.optInt("review_count", 0), items);
            case 4:
                return JsonParsers.paymentMethods(repo.get("/payment_methods.php?supplier_id=" + RemoteRepository.enc(value)));
            case 5:
                repo.post("/device_register.php", new JSONObject().put("fcm_token", value).toString());
                return Boolean.TRUE;
            case 6:
                repo.post("/profile.php", new JSONObject().put("name", value).toString());
                return Boolean.TRUE;
            case 7:
                repo.post("/supplier_item_remove.php", new JSONObject().put("product_id", value).toString());
                return Boolean.TRUE;
            // Any kind outside 0 to 7 cancels the order whose id is value.
            default:
                repo.post("/order_cancel.php", new JSONObject().put("order_id", value).toString());
                return Boolean.TRUE;
        }
    }

    private final int kind;
    private final RemoteRepository repo;
    private final String value;
}
