/*
 * Scroll listener for the search results that asks SearchFragment to hide the keyboard, but only
 * for instances built with id 1.
 */
package com.seldevan.peakhour.ui.search;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Hides the keyboard once the user starts dragging the search results. */
public final class KeyboardScrollListener extends RecyclerView.OnScrollListener {
    private final SearchFragment fragment;
    private final int id;

    public KeyboardScrollListener(SearchFragment fragment, int id) {
        this.fragment = fragment;
        this.id = id;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        // Only the change into the dragging state triggers it, so a fling settling or a scroll
        // stopping does not; any id other than 1 makes the listener do nothing.
        if (id == 1 && newState == RecyclerView.SCROLL_STATE_DRAGGING) fragment.hideKeyboard();
    }
}
