package com.seldevan.peakhour.ui.search;

/** Listener handed to the chip and result adapters; holds the owning fragment. */
public final class SearchCallback {
    /**
     * The fragment that created the chip and result adapters.
     */
    public final SearchFragment fragment;

    public SearchCallback(SearchFragment fragment) {
        this.fragment = fragment;
    }
}
