package com.seldevan.peakhour.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small image loader: shows bundled drawables ("res:"), local files ("file:") and http(s) URLs.
 * Downloads run on a small thread pool, are cached in an LRU memory cache, and are set on the UI thread.
 *
 * Usage: ImageLoader.load(imageView, url, fallbackDrawableRes);
 * The ImageView is shown with CENTER_CROP.
 */
public abstract class ImageLoader {

    public static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Capacity is in KB: one eighth of the max heap, so a 256 MB heap gives a 32768 KB cache.
     */
    public static final ImageCache CACHE = new ImageCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));

    /** Loads {@code url} into {@code target}, showing {@code fallbackRes} while loading/on failure. */
    public static void load(ImageView target, String url, int fallbackRes) {
        target.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Context ctx = target.getContext();
        // Bundled drawable resource, "res:<name>".
        if (url != null && url.startsWith("res:")) {
            // Clearing the tag makes a pending download for this view skip its bitmap, because the
            // tag no longer equals that URL.
            target.setTag(null);
            int resId = ctx.getResources().getIdentifier(url.substring(4), "drawable", ctx.getPackageName());
            target.setImageResource(resId != 0 ? resId : fallbackRes);
            return;
        }
        // Local file image, "file:<path>", decoded at half size.
        if (url != null && url.startsWith("file:")) {
            target.setTag(null);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Both sides are halved, so a 2000x1000 file decodes to 1000x500.
            opts.inSampleSize = 2;
            Bitmap fromFile = BitmapFactory.decodeFile(url.substring(5), opts);
            if (fromFile != null) target.setImageBitmap(fromFile);
            else target.setImageResource(fallbackRes);
            return;
        }
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
            target.setTag(null);
            target.setImageResource(fallbackRes);
            return;
        }
        // The tag records which URL this view expects. A kind-3 task applies its bitmap only while
        // the tag still equals its URL.
        target.setTag(url);

        Bitmap cached = CACHE.get(url);
        if (cached != null) { target.setImageBitmap(cached); return; }

        target.setImageResource(fallbackRes);
        // The saved token is only sent to the app's own API.
        String bearer = url.startsWith(com.seldevan.peakhour.data.remote.RemoteRepository.baseUrl())
                ? ctx.getApplicationContext()
                        .getSharedPreferences("peakhour_prefs", Context.MODE_PRIVATE).getString("token", "")
                : "";
        // The download runs off the UI thread. For other hosts the bearer is empty, and then no
        // Authorization header is sent.
        POOL.execute(new ImageLoadTask(0, url, bearer, target));
    }
}
