package com.seldevan.peakhour.ui.search;

/** Debounced search step posted by the query watcher: id 1 runs the search. */
public final class SearchRunnable implements Runnable {
    private final SearchFragment fragment;
    private final int id;

    public SearchRunnable(SearchFragment fragment, int id) {
        this.fragment = fragment;
        this.id = id;
    }

    @Override
    public void run() {
        if (id == 1) fragment.runSearch();
    }
}
