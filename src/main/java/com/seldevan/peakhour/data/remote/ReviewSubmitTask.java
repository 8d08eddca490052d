/*
 * Posts a review of one order, made of the order id, a rating and a comment, and returns
 * Boolean.TRUE once the post returns; the rating is sent as given, and a failure shows only as an
 * exception from call.
 */
package com.seldevan.peakhour.data.remote;


import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReviewSubmitTask implements Callable {
    public ReviewSubmitTask(int rating, RemoteRepository repo, String orderId, String comment) {
        this.repo = repo;
        this.orderId = orderId;
        this.rating = rating;
        this.comment = comment;
    }

    @Override
    public Object call() throws IOException, JSONException {
        repo.post("/review.php", new JSONObject().put("order_id", orderId).put("rating", rating).put("comment", comment).toString());
        return Boolean.TRUE;
    }

    private final RemoteRepository repo;
    private final String orderId;
    private final int rating;
    private final String comment;
}
