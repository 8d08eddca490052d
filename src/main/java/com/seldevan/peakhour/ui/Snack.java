package com.seldevan.peakhour.ui;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.seldevan.peakhour.R;

/** Short snackbar messages, kept above the bottom navigation when it shows. */
public final class Snack {

    private Snack() {}

    /** Shows {@code text} in a short snackbar on {@code anchor}'s window. */
    public static void show(View anchor, String text) {
        if (anchor == null || text == null) return;
        Snackbar bar = Snackbar.make(anchor, text, Snackbar.LENGTH_SHORT);
        View nav = anchor.getRootView().findViewById(R.id.bottom_nav);
        if (nav != null && nav.isShown()) bar.setAnchorView(nav);
        bar.show();
    }
}
