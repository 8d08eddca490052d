package com.seldevan.peakhour.data.remote;

import com.google.common.collect.MapMaker;

import com.seldevan.peakhour.data.remote.RemoteRepository;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a review for one order. The rating is sent as given, with no range check here. The
 * constructor takes rating first, ahead of the client.
 */
public final class ReviewSubmitTask implements Callable {
    public ReviewSubmitTask(int i10, com.seldevan.peakhour.data.remote.RemoteRepository maker, String str, String str2) {
        this.maker = maker;
        this.orderId = str;
        this.rating = i10;
        this.comment = str2;
    }

    @Override
    public Object call() throws IOException, JSONException {
        ((RemoteRepository) maker.keyStrength).post("/review.php", new JSONObject().put("order_id", orderId).put("rating", rating).put("comment", comment).toString());
        return Boolean.TRUE;
    }

    private final com.seldevan.peakhour.data.remote.RemoteRepository maker;
    private final String orderId;
    private final int rating;
    private final String comment;
}
