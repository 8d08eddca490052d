package com.seldevan.peakhour.ui.common;

import android.content.Context;
import android.os.SystemClock;

import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.remote.RemoteEventSearchTask;

import java.util.HashMap;

/** Fire-and-forget usage event tracking. */
public abstract class Track {

    /** Recent-event stamps keyed by "type|detail|target" → last sent elapsedRealtime. */
    public static final HashMap<String, Long> RECENT = new HashMap<>();

    /**
     * Sends a tracking event. An identical event (same type, detail and target) within the last
     * 10 minutes is skipped. Safe to call from the UI thread — the network runs on {@link Async}.
     */
    public static void event(Context context, String type, String target, String detail) {
        if (type == null || type.isEmpty()) return;
        String safeTarget = target == null ? "" : target;
        // For type "open", detail "shop" and a null target, the key is "open|shop|". A null detail
        // appears as "null".
        String key = type + "|" + detail + "|" + safeTarget;
        // elapsedRealtime ignores wall-clock changes, so setting the clock cannot shorten or
        // extend the window.
        long now = SystemClock.elapsedRealtime();
        synchronized (RECENT) {
            Long prev = RECENT.get(key);
            // 600000 ms = 10 minutes
            if (prev != null && now - prev < 600000L) return;
            // The stamp is recorded before sending, so a failed send still suppresses repeats for
            // 10 minutes.
            RECENT.put(key, now);
        }
        RemoteRepository repo = JsonParsers.get(context.getApplicationContext());
        TrackListener callback = new TrackListener();
        // TrackListener ignores both the result and any error.
        Async.run(new RemoteEventSearchTask(repo, type, safeTarget, detail, 0), callback);
    }
}
