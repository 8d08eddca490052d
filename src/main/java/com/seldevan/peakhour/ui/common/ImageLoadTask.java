package com.seldevan.peakhour.ui.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.EnhancedIntentService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;


/**
 * Behaviour is chosen by kind, and each kind casts arg0..arg2 to its own types in run(), so the
 * argument order per kind must match the constructor calls.
 */
public final class ImageLoadTask implements Runnable {
    /**
     * 0 = download + cache + post a kind-3 task,
     * 2 = run an {@code EnhancedIntentService} intent, then complete the {@code TaskCompletionSource},
     * 3 = set the loaded bitmap onto the target view if it still shows that URL.
     */
    public final int kind;
    /** Arguments for the selected kind. */
    public final Object arg0;
    public final Object arg1;
    public final Object arg2;

    /** Creates a task of the given kind with its three arguments. */
    public ImageLoadTask(int kind, Object arg0, Object arg1, Object arg2) {
        this.kind = kind;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /** kind 3: set the loaded bitmap onto the target view (on the main thread). */
    public ImageLoadTask(String url, ImageView target, Bitmap bitmap) {
        // The bitmap goes in arg1 and the target in arg2, the order the default branch reads them.
        this.kind = 3;
        this.arg0 = url;
        this.arg1 = bitmap;
        this.arg2 = target;
    }

    @Override
    public final void run() {
        try {
            switch (kind) {
                case 0: {
            String url = (String) arg0;
            String bearer = (String) arg1;
            ImageView target = (ImageView) arg2;
            Bitmap bmp = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // A connect taking over 8 s or a read stalled for 12 s throws into the catch below
                // and leaves the placeholder.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(12000);
                if (bearer != null && !bearer.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + bearer);
                // Any status other than 200 leaves bmp null, so nothing is cached or posted.
                if (conn.getResponseCode() == 200) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    boolean tooLarge = false;
                    try (InputStream in = conn.getInputStream()) {
                        byte[] chunk = new byte[8192]; int n;
                        // The size check runs after each 8 KB write, so the buffer can pass 4 MB
                        // by at most one chunk before the loop stops.
                        while ((n = in.read(chunk)) > 0) {
                            buf.write(chunk, 0, n);
                            // guard: don't decode > 4 MB
                            if (buf.size() > 4 * 1024 * 1024) { tooLarge = true; break; }
                        }
                    }
                    if (!tooLarge) {
                        byte[] data = buf.toByteArray();
                        // Downsample wide images so the decoded width stays near 720px.
                        BitmapFactory.Options probe = new BitmapFactory.Options();
                        probe.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, probe);
                        // For width 3000: 3000/2=1500 and 3000/4=750 are both at least 720, and
                        // 3000/8=375 stops the loop, so sample is 4 and the decoded width is 750.
                        int sample = 1;
                        while (probe.outWidth / (sample * 2) >= 720) sample *= 2;
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = sample;
                        bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                    }
                }
            } catch (Exception ignored) {
                // leave the fallback placeholder showing
            } finally {
                // Runs on every path, including exceptions.
                if (conn != null) conn.disconnect();
            }
            if (bmp != null) {
                // It is cached before posting, so a later load of this URL hits the cache even if
                // this view has moved on.
                ImageLoader.CACHE.put(url, bmp);
                // The view may only be touched on the main thread, so the bitmap is handed over as
                // a kind-3 task.
                ImageLoader.MAIN.post(new ImageLoadTask(url, target, bmp));
            }
                    return;
                }
                case 2: {
            EnhancedIntentService service = (EnhancedIntentService) arg0;
            Intent intent = (Intent) arg1;
            TaskCompletionSource tcs = (TaskCompletionSource) arg2;
            try {
                service.handleIntent(intent);
            } finally {
                // setResult runs even when handleIntent throws, so waiters on the task are always
                // released. The exception still propagates.
                tcs.setResult(null);
            }
            return;
                }
                default: {
            // This branch handles kind 3 and any unknown kind value.
            String expectedTag = (String) arg0;
            ImageView target = (ImageView) arg2;
            Bitmap bitmap = (Bitmap) arg1;
            // Only apply if the view wasn't recycled to another URL meanwhile.
            if (expectedTag.equals(target.getTag())) target.setImageBitmap(bitmap);
            return;
                }
            }
        } catch (Throwable thrown) {
            // Checked and unchecked throwables pass through unchanged, so run() needs no throws
            // clause.
            throw rethrow(thrown);
        }
    }

    /** Rethrows any throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
