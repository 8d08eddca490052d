package com.seldevan.peakhour.ui.common;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class ImageCache extends LruCache<String, Bitmap> {
    public ImageCache(int maxKb) { super(maxKb); }

    /** Weigh by bitmap size in KB so the cache evicts by memory, not count. */
    @Override public final int sizeOf(String key, Bitmap value) {
        // Weights are in KB to match maxKb, so a bitmap under 1024 bytes weighs 0.
        return value.getByteCount() / 1024;
    }
}
