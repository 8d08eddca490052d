package com.seldevan.peakhour.data.remote;

import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.google.common.collect.MapMaker;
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
    /**
     * value is the single argument for every kind. Any kind outside 0 to 7 cancels the order whose
     * id is value.
     */
    public RemoteQueryTask(com.seldevan.peakhour.data.remote.RemoteRepository maker, String str, int i10) {
        this.kind = i10;
        this.maker = maker;
        this.value = str;
    }

    @Override
    public Object call() throws IOException, JSONException {
        switch (kind) {
            case 0:
                // The supplier id is escaped through RemoteRepository.enc before being placed in the query
                // string.
                JSONArray jSONArray = new JSONObject(((RemoteRepository) maker.keyStrength).get("/reviews.php?supplier_id=" + RemoteRepository.enc(value))).getJSONArray("data");
                ArrayList arrayList = new ArrayList();
                for (int i10 = 0; i10 < jSONArray.length(); i10++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(i10);
                    arrayList.add(new Review(jSONObject.optInt("rating"), jSONObject.optString("user_name"), jSONObject.optString("comment"), jSONObject.optString("date"), jSONObject.optString("user_photo")));
                }
                return arrayList;
            case 1:
                // This returns data.message, or an empty string when the message is absent. A
                // response without a "data" object throws JSONException.
                return new JSONObject(((RemoteRepository) maker.keyStrength).request("POST", "/otp_request.php", new JSONObject().put("phone", value).toString())).getJSONObject("data").optString("message", "");
            case 2:
                // The city is URL-encoded as UTF-8, so spaces and non-ASCII names stay intact in
                // the query.
                JSONArray jSONArray2 = new JSONObject(((RemoteRepository) maker.keyStrength).get("/suppliers.php?city=" + URLEncoder.encode(value, "UTF-8"))).getJSONArray("data");
                ArrayList arrayList2 = new ArrayList();
                for (int i11 = 0; i11 < jSONArray2.length(); i11++) {
                    arrayList2.add(JsonParsers.supplier(jSONArray2.getJSONObject(i11)));
                }
                return arrayList2;
            case 3:
                JSONObject jSONObject2 = new JSONObject(((RemoteRepository) maker.keyStrength).get("/supplier.php?id=" + RemoteRepository.enc(value))).getJSONObject("data");
                ArrayList arrayList3 = new ArrayList();
                // "products" is optional. Without it, the detail is built with an empty item list.
                JSONArray optJSONArray = jSONObject2.optJSONArray("products");
                if (optJSONArray != null) {
                    for (int i12 = 0; i12 < optJSONArray.length(); i12++) {
                        JSONObject jSONObject3 = optJSONArray.getJSONObject(i12);
                        // A missing price reads as 0.0 and a missing currency as "USD".
                        arrayList3.add(new CatalogItem(jSONObject3.optString("product_id"), jSONObject3.optString("name"), jSONObject3.optString("category"), jSONObject3.optString("unit"), jSONObject3.optDouble("price", 0.0d), jSONObject3.optString("currency", "USD"), jSONObject3.optBoolean("in_stock"), jSONObject3.optString("updated"), JsonParsers.imageList(jSONObject3)));
                    }
                }
                // The detail's "data" object is parsed by the same supplier parser that reads each
                // entry of the city list.
                Supplier supplier = JsonParsers.supplier(jSONObject2);
                // A missing review_count reads as 0.
                return new SupplierDetail(supplier, jSONObject2.optString("address"), jSONObject2.optString("hours"), jSONObject2.optString("about"), jSONObject2.optInt("review_count", 0), arrayList3);
            case 4:
                return JsonParsers.paymentMethods(((RemoteRepository) maker.keyStrength).get("/payment_methods.php?supplier_id=" + RemoteRepository.enc(value)));
            case 5:
                ((RemoteRepository) maker.keyStrength).post("/device_register.php", new JSONObject().put("fcm_token", value).toString());
                return Boolean.TRUE;
            case 6:
                ((RemoteRepository) maker.keyStrength).post("/profile.php", new JSONObject().put("name", value).toString());
                return Boolean.TRUE;
            case 7:
                ((RemoteRepository) maker.keyStrength).post("/supplier_item_remove.php", new JSONObject().put("product_id", value).toString());
                return Boolean.TRUE;
            default:
                ((RemoteRepository) maker.keyStrength).post("/order_cancel.php", new JSONObject().put("order_id", value).toString());
                return Boolean.TRUE;
        }
    }

    private final int kind;
    private final com.seldevan.peakhour.data.remote.RemoteRepository maker;
    private final String value;
}
