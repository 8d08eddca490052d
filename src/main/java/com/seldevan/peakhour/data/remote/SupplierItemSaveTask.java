package com.seldevan.peakhour.data.remote;

import com.google.common.collect.MapMaker;

import com.seldevan.peakhour.data.remote.RemoteRepository;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/** Save one supplier catalogue entry. */
public final class SupplierItemSaveTask implements Callable {
    public SupplierItemSaveTask(com.seldevan.peakhour.data.remote.RemoteRepository maker, String str, double d10, boolean z10) {
        this.maker = maker;
        this.productId = str;
        this.price = d10;
        this.inStock = z10;
    }

    @Override
    public Object call() throws IOException, JSONException {
        ((RemoteRepository) maker.keyStrength).post("/supplier_item.php", new JSONObject().put("product_id", productId).put("price", price).put("in_stock", inStock).toString());
        return Boolean.TRUE;
    }

    private final com.seldevan.peakhour.data.remote.RemoteRepository maker;
    private final String productId;
    private final double price;
    private final boolean inStock;
}
