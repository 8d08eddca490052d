package com.seldevan.peakhour.data.remote;

import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.google.common.collect.MapMaker;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.model.Category;
import com.seldevan.peakhour.data.model.IncomingOrder;
import com.seldevan.peakhour.data.model.Notice;
import com.seldevan.peakhour.data.model.Order;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend calls without arguments, selected by {@code kind}: lists of categories, catalogue items,
 * orders, notifications and payment methods, plus marking notifications read.
 */
public final class RemoteFetchTask implements Callable {
    /**
     * kind selects the endpoint in call(). 0 to 7 are handled explicitly, and any other value
     * loads the supplier catalogue.
     */
    public RemoteFetchTask(com.seldevan.peakhour.data.remote.RemoteRepository maker, int i10) {
        this.kind = i10;
        this.maker = maker;
    }

    @Override
    public Object call() throws IOException, JSONException {
        // Each list endpoint must return a JSON object with a "data" array, or a JSONException is
        // thrown. Fields missing inside an element fall back to the opt defaults: empty string,
        // false, or the default given.
        switch (kind) {
            case 0:
                // The same parser is used for the result of supplier registration.
                return JsonParsers.application(((RemoteRepository) maker.keyStrength).get("/supplier_me.php"));
            case 1:
                JSONArray jSONArray = new JSONObject(((RemoteRepository) maker.keyStrength).get("/categories.php")).getJSONArray("data");
                ArrayList arrayList = new ArrayList();
                for (int i10 = 0; i10 < jSONArray.length(); i10++) {
                    JSONObject item = jSONArray.getJSONObject(i10);
                    arrayList.add(new Category(item.optString("id"), item.optString("name"), item.optString("icon")));
                }
                return arrayList;
            case 2:
                // Master products and the supplier catalogue (default branch) share this parser,
                // so both responses must use the same item format.
                return JsonParsers.catalogItems(((RemoteRepository) maker.keyStrength).get("/master_products.php"));
            case 3:
                JSONArray jSONArray2 = new JSONObject(((RemoteRepository) maker.keyStrength).get("/orders.php")).getJSONArray("data");
                ArrayList arrayList2 = new ArrayList();
                for (int i11 = 0; i11 < jSONArray2.length(); i11++) {
                    JSONObject jSONObject = jSONArray2.getJSONObject(i11);
                    // A missing quantity reads as 1. A missing unit_price, dest_lat or dest_lng
                    // reads as 0, and a missing status reads as "pending".
                    arrayList2.add(new Order(jSONObject.optString("id"), jSONObject.optString("supplier_id"), jSONObject.optString("supplier_name"), jSONObject.optString("supplier_phone"), jSONObject.optString("supplier_whatsapp"), jSONObject.optString("product_name"), jSONObject.optString("unit"), jSONObject.optInt("quantity", 1), jSONObject.optDouble("unit_price", 0.0d), jSONObject.optBoolean("delivery"), jSONObject.optString("address"), jSONObject.optString("status", "pending"), jSONObject.optString("created"), jSONObject.optBoolean("reviewed"), jSONObject.optString("payment_type"), jSONObject.optString("payment_method"), jSONObject.optString("payment_ref"), jSONObject.optDouble("dest_lat", 0.0d), jSONObject.optDouble("dest_lng", 0.0d)));
                }
                return arrayList2;
            case 4:
                ((RemoteRepository) maker.keyStrength).post("/notifications_read.php", "{}");
                return Boolean.TRUE;
            case 5:
                JSONArray jSONArray3 = new JSONObject(((RemoteRepository) maker.keyStrength).get("/notifications.php")).getJSONArray("data");
                ArrayList arrayList3 = new ArrayList();
                for (int i12 = 0; i12 < jSONArray3.length(); i12++) {
                    JSONObject jSONObject2 = jSONArray3.getJSONObject(i12);
                    // A notice without a "read" field counts as unread.
                    arrayList3.add(new Notice(jSONObject2.optString("id"), jSONObject2.optString("title"), jSONObject2.optString("body"), jSONObject2.optString("date"), jSONObject2.optString("order_id"), jSONObject2.optBoolean("read")));
                }
                return arrayList3;
            case 6:
                JSONArray jSONArray4 = new JSONObject(((RemoteRepository) maker.keyStrength).get("/supplier_orders.php")).getJSONArray("data");
                ArrayList arrayList4 = new ArrayList();
                for (int i13 = 0; i13 < jSONArray4.length(); i13++) {
                    JSONObject jSONObject3 = jSONArray4.getJSONObject(i13);
                    // This uses the same defaults as buyer orders: quantity 1, unit_price 0,
                    // status "pending".
                    arrayList4.add(new com.seldevan.peakhour.data.model.IncomingOrder(jSONObject3.optString("id"), jSONObject3.optString("product_name"), jSONObject3.optString("unit"), jSONObject3.optInt("quantity", 1), jSONObject3.optDouble("unit_price", 0.0d), jSONObject3.optBoolean("delivery"), jSONObject3.optString("address"), jSONObject3.optString("buyer_name"), jSONObject3.optString("buyer_phone"), jSONObject3.optString("notes"), jSONObject3.optString("status", "pending"), jSONObject3.optString("created"), jSONObject3.optString("payment_type"), jSONObject3.optString("payment_method"), jSONObject3.optString("payment_ref"), jSONObject3.optString("proof_url")));
                }
                return arrayList4;
            case 7:
                // The payment methods list shares its parser with the per-supplier lookup in
                // RemoteQueryTask.
                return JsonParsers.paymentMethods(((RemoteRepository) maker.keyStrength).get("/supplier_payments.php"));
            default:
                return JsonParsers.catalogItems(((RemoteRepository) maker.keyStrength).get("/supplier_catalogue.php"));
        }
    }

    private final int kind;
    private final com.seldevan.peakhour.data.remote.RemoteRepository maker;
}
