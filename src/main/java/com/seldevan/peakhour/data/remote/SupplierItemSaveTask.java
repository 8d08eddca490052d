/*
 * Posts one entry's product id, price and stock flag as a small JSON body and returns Boolean.TRUE
 * once the post returns; the fields match one element of the kind 0 bulk save in CatalogSaveTask,
 * but they go to their own endpoint.
 */
package com.seldevan.peakhour.data.remote;


import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/** Save one supplier catalogue entry. */
public final class SupplierItemSaveTask implements Callable {
    public SupplierItemSaveTask(RemoteRepository repo, String productId, double price, boolean inStock) {
        this.repo = repo;
        this.productId = productId;
        this.price = price;
        this.inStock = inStock;
    }

    @Override
    public Object call() throws IOException, JSONException {
        repo.post("/supplier_item.php", new JSONObject().put("product_id", productId).put("price", price).put("in_stock", inStock).toString());
        return Boolean.TRUE;
    }

    private final RemoteRepository repo;
    private final String productId;
    private final double price;
    private final boolean inStock;
}
