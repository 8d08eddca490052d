package com.seldevan.peakhour.data.push;

import android.content.Context;
import android.os.BaseBundle;

import androidx.collection.ArrayMap;

import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.UserPrefs;
import com.seldevan.peakhour.data.remote.RemoteQueryTask;
import com.seldevan.peakhour.ui.common.TrackListener;

import java.util.HashMap;

/**
 * Receives FCM pushes and raises a system notification via
 * {@link Notifier}. Only active while an auth token is stored.
 */
public class PeakHourMessagingService extends FirebaseMessagingService {

    /**
     * Sends this device's FCM token to /device_register.php when a user is signed in (at start and
     * after sign-in). Without Firebase configured there is no token and nothing is sent.
     */
    public static void register(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (!new UserPrefs(app).isLoggedIn()) return;
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                if (token != null && !token.isEmpty()) {
                    Async.run(new RemoteQueryTask(JsonParsers.get(app), token, 5), new TrackListener());
                }
            });
        } catch (IllegalStateException e) {
            // no default FirebaseApp: push is unavailable
        }
    }

    @Override
    public final void onNewToken(String token) {
        Context context = getApplicationContext();
        // The new push token is sent only when an auth token is stored and the new token is
        // non-null and non-empty. Otherwise it is dropped, not kept for later.
        if (!context.getApplicationContext().getSharedPreferences("peakhour_prefs", Context.MODE_PRIVATE)
                .getString("token", "").isEmpty()
                && token != null && !token.isEmpty()) {
            RemoteRepository repo = JsonParsers.get(context);
            TrackListener callback = new TrackListener();
            // Throws a NullPointerException here if repo is null, before any work is queued.
            repo.getClass();
            Async.run(new RemoteQueryTask(repo, token, 5), callback);
        }
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // Skip when no auth token is stored.
        if (getApplicationContext().getSharedPreferences("peakhour_prefs", Context.MODE_PRIVATE)
                .getString("token", "").isEmpty()) {
            return;
        }
        // Rebuild the data map from the raw bundle, skipping Google/FCM keys.
        BaseBundle extras = remoteMessage.toIntent().getExtras();
        ArrayMap dataMap = new ArrayMap(0);
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Values that are not strings are dropped, even under non-reserved keys.
            if (value instanceof String) {
                String stringValue = (String) value;
                if (!key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type")
                        && !key.equals("collapse_key")) {
                    dataMap.put(key, stringValue);
                }
            }
        }
        // Missing keys read as null, so id and order_id may reach show() as null.
        HashMap fields = new HashMap(dataMap);
        String title = (String) fields.get("title");
        String body = (String) fields.get("body");
        // Ignore pushes with neither a title nor a body.
        if ((title != null && !title.isEmpty()) || (body != null && !body.isEmpty())) {
            String id = (String) fields.get("id");
            String orderId = (String) fields.get("order_id");
            Notifier.show(this, id, title, body, orderId);
        }
    }
}
