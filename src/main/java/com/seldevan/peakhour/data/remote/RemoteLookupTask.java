package com.seldevan.peakhour.data.remote;

import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.google.common.collect.MapMaker;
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
    /**
     * Per kind, first and second are: product id and city; Google id token and phone; order id and
     * action; otherwise phone and OTP code.
     */
    public RemoteLookupTask(int i10, com.seldevan.peakhour.data.remote.RemoteRepository maker, String str, String str2) {
        this.kind = i10;
        this.maker = maker;
        this.first = str;
        this.second = str2;
    }

    @Override
    public Object call() throws IOException, JSONException {
        switch (kind) {
            case 0:
                return JsonParsers.product(new JSONObject(((RemoteRepository) maker.keyStrength).get("/product.php?id=" + RemoteRepository.enc(first) + "&city=" + RemoteRepository.enc(second))).getJSONObject("data"));
            case 1:
                // Both sign-in paths parse the response into a session with the same parser.
                return JsonParsers.session(((RemoteRepository) maker.keyStrength).request("POST", "/google_login.php", new JSONObject().put("id_token", first).put("phone", second).toString()));
            case 2:
                ((RemoteRepository) maker.keyStrength).post("/supplier_order_update.php", new JSONObject().put("order_id", first).put("action", second).toString());
                return Boolean.TRUE;
            default:
                return JsonParsers.session(((RemoteRepository) maker.keyStrength).request("POST", "/otp_verify.php", new JSONObject().put("phone", first).put("code", second).toString()));
        }
    }

    private final int kind;
    private final com.seldevan.peakhour.data.remote.RemoteRepository maker;
    private final String first;
    private final String second;
}
