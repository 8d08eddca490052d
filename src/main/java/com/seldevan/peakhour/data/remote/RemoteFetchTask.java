/*
 * Makes one backend call that takes no arguments, chosen by kind, and turns the reply into a model
 * object or list. Cases 1, 3, 5 and 6 read the reply's "data" array and build one model per
 * element. They use opt getters, so a missing field becomes an empty string, zero, false or a
 * stated default instead of an error, while a missing "data" array throws JSONException. Cases 0,
 * 2 and 7 and the default pass the raw reply string to JsonParsers instead. Kind 4 is the only
 * write.
 */
package com.seldevan.peakhour.data.remote;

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
    public RemoteFetchTask(RemoteRepository repo, int kind) {
        this.kind = kind;
        this.repo = repo;
    }

    @Override
    public Object call() throws IOException, JSONException {
        switch (kind) {
            case 0:
                return JsonParsers.application(repo.get("/supplier_me.php"));
            case 1:
                JSONArray categoriesJson = new JSONObject(repo.get("/categories.php")).getJSONArray("data");
                ArrayList categories = new ArrayList();
                for (int i = 0; i < categoriesJson.length(); i++) {
                    JSONObject item = categoriesJson.getJSONObject(i);
                    // A category whose id, name or icon is absent gets an empty string for that
                    // field.
                    categories.add(new Category(item.optString("id"), item.optString("name"), item.optString("icon")));
                }
                return categories;
            case 2:
                return JsonParsers.catalogItems(repo.get("/master_products.php"));
            case 3:
                JSONArray ordersJson = new JSONObject(repo.get("/orders.php")).getJSONArray("data");
                ArrayList orders = new ArrayList();
                for (int i = 0; i < ordersJson.length(); i++) {
                    JSONObject o = ordersJson.getJSONObject(i);
                    // Quantity defaults to 1, unit_price to 0, status to "pending" and the
                    // coordinates to 0,0. The arguments must follow the Order constructor's order
                    // exactly, because many neighbouring parameters are Strings and a swap would
                    // still compile.
                    orders.add(new Order(o.optString("id"), o.optString("supplier_id"), o.optString("supplier_name"), o.optString("supplier_phone"), o.optString("supplier_whatsapp"), o.optString("product_name"), o.optString("unit"), o.optInt("quantity", 1), o.optDouble("unit_price", 0.0d), o.optBoolean("delivery"), o.optString("address"), o.optString("status", "pending"), o.optString("created"), o.optBoolean("reviewed"), o.optString("payment_type"), o.optString("payment_method"), o.optString("payment_ref"), o.optDouble("dest_lat", 0.0d), o.optDouble("dest_lng", 0.0d)));
                }
                return orders;
            case 4:
                // The body is an empty JSON object, and the reply is not read.
                repo.post("/notifications_read.php", "{}");
                return Boolean.TRUE;
            case 5:
                JSONArray noticesJson = new JSONObject(repo.get("/notifications.php")).getJSONArray("data");
                ArrayList notices = new ArrayList();
                for (int i = 0; i < noticesJson.length(); i++) {
                    JSONObject o = noticesJson.getJSONObject(i);
                    // A missing read flag gives false.
                    notices.add(new Notice(o.optString("id"), o.optString("title"), o.optString("body"), o.optString("date"), o.optString("order_id"), o.optBoolean("read")));
                }
                return notices;
            case 6:
                JSONArray incomingJson = new JSONObject(repo.get("/supplier_orders.php")).getJSONArray("data");
                ArrayList incoming = new ArrayList();
                for (int i = 0; i < incomingJson.length(); i++) {
                    JSONObject o = incomingJson.getJSONObject(i);
                    // Uses the same defaults as orders for quantity, unit_price and status;
                    // proof_url is an empty string when absent.
                    incoming.add(new com.seldevan.peakhour.data.model.IncomingOrder(o.optString("id"), o.optString("product_name"), o.optString("unit"), o.optInt("quantity", 1), o.optDouble("unit_price", 0.0d), o.optBoolean("delivery"), o.optString("address"), o.optString("buyer_name"), o.optString("buyer_phone"), o.optString("notes"), o.optString("status", "pending"), o.optString("created"), o.optString("payment_type"), o.optString("payment_method"), o.optString("payment_ref"), o.optString("proof_url")));
                }
                return incoming;
            case 7:
                return JsonParsers.paymentMethods(repo.get("/supplier_payments.php"));
            default:
                // Any kind outside 0 to 7, negative values included, loads the supplier catalogue.
                return JsonParsers.catalogItems(repo.get("/supplier_catalogue.php"));
        }
    }

    private final int kind;
    private final RemoteRepository repo;
}
