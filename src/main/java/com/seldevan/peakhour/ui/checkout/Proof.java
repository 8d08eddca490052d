package com.seldevan.peakhour.ui.checkout;

import android.graphics.Bitmap;

/** Proof-of-payment image: base64 for upload and a bitmap preview. */
public final class Proof {
    public final String base64;
    public final Bitmap preview;

    /**
     * base64 holds the JPEG data for upload. preview is the decoded bitmap shown on screen.
     */
    public Proof(String base64, Bitmap preview) {
        this.base64 = base64;
        this.preview = preview;
    }
}
