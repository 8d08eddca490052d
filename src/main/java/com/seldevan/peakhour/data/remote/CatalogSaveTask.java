/*
 * Turns a list of catalogue changes or of supplier payment methods into one JSON array, sends it
 * in a single post and returns Boolean.TRUE once the post returns. When kind is 0, each entry is
 * read as a CatalogChange and the array goes under "items". Any other kind reads SupplierPayment
 * entries and sends them under "methods". Every entry must match the kind, because each one is
 * cast without a check and a mismatch throws ClassCastException before anything is sent.
 */
package com.seldevan.peakhour.data.remote;

import com.seldevan.peakhour.data.model.CatalogChange;
import com.seldevan.peakhour.data.model.SupplierPayment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bulk catalogue save and payment-method save — a bulk POST of a typed list. */
public final class CatalogSaveTask implements Callable {
    /**
     * Keeps the list reference as given and reads the list only when call runs, so changes made to
     * it before then are included.
     */
    public CatalogSaveTask(RemoteRepository repo, ArrayList entries, int kind) {
        this.kind = kind;
        this.repo = repo;
        this.entries = entries;
    }

    @Override
    public Object call() throws IOException, JSONException {
        switch (kind) {
            case 0:
                JSONArray items = new JSONArray();
                Iterator it = entries.iterator();
                while (it.hasNext()) {
                    CatalogChange change = (CatalogChange) it.next();
                    items.put(new JSONObject().put("product_id", change.productId).put("price", change.price).put("in_stock", change.inStock));
                }
                // Posts even when entries is empty, giving the body {"items":[]}; one change for
                // product "p1" adds one object with keys product_id, price and in_stock.
                repo.post("/supplier_items_bulk.php", new JSONObject().put("items", items).toString());
                break;
            // Any kind other than 0, not only 1, takes the payment-method path.
            default:
                JSONArray methods = new JSONArray();
                Iterator it2 = entries.iterator();
                while (it2.hasNext()) {
                    SupplierPayment payment = (SupplierPayment) it2.next();
                    JSONObject object = new JSONObject();
                    object.put("id", payment.id);
                    object.put("type", payment.type);
                    object.put("provider", payment.provider);
                    object.put("account_name", payment.accountName);
                    object.put("account_number", payment.accountNumber);
                    object.put("details", payment.details);
                    methods.put(object);
                }
                repo.post("/supplier_payments.php", new JSONObject().put("methods", methods).toString());
                break;
        }
        // The result is constant, so a failed post shows only as an exception thrown from call.
        return Boolean.TRUE;
    }

    private final int kind;
    private final RemoteRepository repo;
    private final ArrayList entries;
}
