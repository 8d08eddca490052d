package com.seldevan.peakhour.data;

import android.os.Handler;
import android.os.Looper;

import com.seldevan.peakhour.ActivityLiveListener;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.data.model.Notice;
import com.seldevan.peakhour.data.remote.RemoteRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Server-Sent-Events client. Holds one long-lived GET to
 *   /api/events.php?after=<cursor>   with an Authorization bearer header.
 *
 * Frames handled:
 *   • event: ready          data: {"cursor":N}
 *   • event: notification   data: {id,title,body,date,order_id}
 *
 * Singleton, best-effort: failures reconnect with bounded exponential backoff;
 * a 401 or a missing token stops the stream.
 */
public final class LiveEvents {

    public static final LiveEvents INSTANCE = new LiveEvents();

    public final Handler main = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArrayList<ActivityLiveListener> listeners = new CopyOnWriteArrayList<>();

    /** Last notification id seen; sent as ?after= on reconnect. */
    public volatile long cursor = -1;

    public volatile boolean running;
    /** Bumped per start() so a stale worker exits. */
    public volatile int generation;
    public volatile HttpURLConnection conn;

    /** Idempotent. Safe to call from any thread. */
    public synchronized void start(MainActivity host) {
        if (running) return;
        UserPrefs prefs = new UserPrefs(host.getApplicationContext());
        if (!prefs.isLoggedIn()) return;   // only stream once authenticated
        running = true;
        // Each start() takes a new generation. A worker whose myGen no longer matches leaves its
        // loop at the next check, so a superseded worker stops reading.
        final int myGen = ++generation;
        Thread t = new Thread(() -> {
            long backoff = 2_000;
            while (running && myGen == generation) {
                HttpURLConnection c = null;
                try {
                    String token = prefs.sp.getString("token", "");
                    if (token.isEmpty()) break;        // signed out: stop
                    URL url = new URL(RemoteRepository.baseUrl() + "/events.php"
                            + (cursor >= 0 ? "?after=" + cursor : ""));
                    c = (HttpURLConnection) url.openConnection();
                    conn = c;
                    c.setConnectTimeout(10_000);
                    // A stream that stays silent for 45 s throws here and goes through backoff
                    // before reconnecting.
                    c.setReadTimeout(45_000);
                    c.setRequestProperty("Accept", "text/event-stream");
                    c.setRequestProperty("Authorization", "Bearer " + token);
                    int code = c.getResponseCode();
                    if (code == 401) break;            // unauthorized: stop
                    if (code != 200) throw new IOException("HTTP " + code);
                    // Only a 200 gets here. Backoff is reset to 2 s so a drop after a good connect
                    // is retried quickly.
                    backoff = 2_000;                   // clean connect → reset backoff
                    read(c, myGen);
                    // read() returns on EOF; loop reconnects after a short pause.
                    try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                } catch (Exception e) {
                    if (!running || myGen != generation) break;
                    try { Thread.sleep(backoff); } catch (InterruptedException ignored) {}
                    // Doubles per failure and caps at 60 s: 2, 4, 8, 16, 32, 60, 60 s.
                    backoff = Math.min(backoff * 2, 60_000);
                } finally {
                    if (c != null) c.disconnect();
                    // Clear the shared field only if it still holds this attempt's connection, so
                    // a newer worker's connection is never dropped.
                    if (conn == c) conn = null;
                }
            }
            // Only the current generation clears running, so a stale worker finishing late cannot
            // stop a newer stream. Locking on the instance keeps this check atomic with start().
            synchronized (LiveEvents.this) { if (myGen == generation) running = false; }
        }, "live-events");
        // Daemon thread, so the stream never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    public void read(HttpURLConnection c, int myGen) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(c.getInputStream(), "UTF-8"));
        String eventName = "message";
        StringBuilder data = new StringBuilder();
        String line;
        // The stop check runs only between lines. A blocked readLine waits for data, EOF or the
        // read timeout.
        while (running && myGen == generation && (line = in.readLine()) != null) {
            if (line.isEmpty()) {
                // End of event — dispatch and reset for the next one.
                if (data.length() > 0) {
                    // A failure while parsing or dispatching drops just this event, and the stream
                    // continues.
                    try { onFrame(eventName, data.toString()); }
                    catch (Exception ignored) {}
                }
                eventName = "message";
                data.setLength(0);
            } else if (line.startsWith("event:")) {
                eventName = line.substring(6).trim();
            } else if (line.startsWith("data:")) {
                // Several data: lines in one event are joined with '\n'.
                if (data.length() > 0) data.append('\n');
                data.append(line.substring(5).trim());
            }
            // Other fields (id:, retry:, comments) are ignored — `cursor` is
            // tracked here and sent with ?after= on reconnect.
        }
        // EOF or generation bump — fall out so the caller reconnects if
        // still `running`.
    }

    private void onFrame(String event, String json) {
        if ("ready".equals(event)) {
            // Seed the cursor from the server's value.
            try {
                JSONObject d = new JSONObject(json);
                // If the field is absent, the previous cursor is kept.
                cursor = d.optLong("cursor", cursor);
            } catch (Exception ignored) {}
            return;
        }
        if (!"notification".equals(event)) return;

        try {
            JSONObject d = new JSONObject(json);
            long id = d.optLong("id", cursor);
            // The cursor only moves forward. An older id, or a missing one (which defaults to the
            // current cursor), leaves it unchanged.
            if (id > cursor) cursor = id;
            Notice n = new Notice(d.optString("id"), d.optString("title"),
                    d.optString("body"), d.optString("date"),
                    d.optString("order_id"), false);
            // Bounce to the main thread once for all listeners.
            main.post(() -> {
                // The list is copy-on-write, so listeners added or removed during dispatch don't
                // break the loop.
                new AsyncRunnable(18, this, n).run();
            });
        } catch (Exception ignored) {}
    }
}
