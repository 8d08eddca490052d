package com.seldevan.peakhour.data.push;

import android.content.Context;
import android.os.BaseBundle;

import androidx.collection.ArrayMap;

import com.google.common.collect.MapMaker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.tracing.ComponentMonitor;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.remote.RemoteRepository$$ExternalSyntheticLambda12;

import java.util.HashMap;

import kotlin.enums.EnumEntriesKt;

/**
 * Receives FCM pushes and raises a system notification via
 * {@link EnumEntriesKt}. Only active while an auth token is stored.
 */
public class PeakHourMessagingService extends FirebaseMessagingService {

    @Override
    public final void onNewToken(String token) {
        Context context = getApplicationContext();
        // The new push token is sent only when an auth token is stored and the new token is
        // non-null and non-empty. Otherwise it is dropped, not kept for later.
        if (!context.getApplicationContext().getSharedPreferences("peakhour_prefs", Context.MODE_PRIVATE)
                .getString("token", "").isEmpty()
                && token != null && !token.isEmpty()) {
            MapMaker repo = JsonParsers.get(context);
            ComponentMonitor callback = new ComponentMonitor(8);
            // Throws a NullPointerException here if repo is null, before any work is queued.
            repo.getClass();
            Async.run(new RemoteRepository$$ExternalSyntheticLambda12(repo, token, 5), callback);
        }
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // Skip when no auth token is stored.
        if (getApplicationContext().getSharedPreferences("peakhour_prefs", Context.MODE_PRIVATE)
                .getString("token", "").isEmpty()) {
            return;
        }
        // The rebuilt map is stored back on the message, so later reads reuse it instead of
        // scanning the bundle again.
        if (remoteMessage.data == null) {
            // Rebuild the data map from the raw bundle, skipping Google/FCM keys.
            BaseBundle baseBundle = remoteMessage.bundle;
            ArrayMap dataMap = new ArrayMap(0);
            for (String key : baseBundle.keySet()) {
                Object value = baseBundle.get(key);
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
            remoteMessage.data = dataMap;
        }
        // Missing keys read as null, so id and order_id may reach show() as null.
        HashMap hashMap = new HashMap(remoteMessage.data);
        String title = (String) hashMap.get("title");
        String body = (String) hashMap.get("body");
        // Ignore pushes with neither a title nor a body.
        if ((title != null && !title.isEmpty()) || (body != null && !body.isEmpty())) {
            String id = (String) hashMap.get("id");
            String orderId = (String) hashMap.get("order_id");
            EnumEntriesKt.show(this, id, title, body, orderId);
        }
    }
}
