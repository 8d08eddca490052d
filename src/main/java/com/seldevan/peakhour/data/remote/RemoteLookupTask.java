/*
 * Sends one of four requests, and the meaning of the two string arguments changes with kind. They
 * are a product id and a city for the lookup, an ID token and a phone number for token sign-in, an
 * order id and an action for the supplier order update, and a phone number and a code otherwise.
 * Both sign-in branches turn the reply into a session through JsonParsers.session.
 */
package com.seldevan.peakhour.data.remote;

import com.seldevan.peakhour.data.JsonParsers;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend calls taking two strings: product lookup, Google and OTP sign-in, and supplier order
 * updates.
 */
public final class RemoteLookupTask implements Callable {
    public RemoteLookupTask(int kind, RemoteRepository repo, String first, String second) {
        this.kind = kind;
        this.repo = repo;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object call() throws IOException, JSONException {
        switch (kind) {
            case 0:
                // Both values are escaped with enc; the reply must hold a "data" object, which is
                // parsed as one product.
                return JsonParsers.product(new JSONObject(repo.get("/product.php?id=" + RemoteRepository.enc(first) + "&city=" + RemoteRepository.enc(second))).getJSONObject("data"));
            case 1:
                return JsonParsers.session(repo.request("POST", "/google_login.php", new JSONObject().put("id_token", first).put("phone", second).toString()));
            case 2:
                // The reply is ignored and the action text is sent as given.
                repo.post("/supplier_order_update.php", new JSONObject().put("order_id", first).put("action", second).toString());
                return Boolean.TRUE;
            // Any kind other than 0 to 2 is treated as OTP verification.
            default:
                return JsonParsers.session(repo.request("POST", "/otp_verify.php", new JSONObject().put("phone", first).put("code", second).toString()));
        }
    }

    private final int kind;
    private final RemoteRepository repo;
    private final String first;
    private final String second;
}
