/*
 * Delivers two kinds of background results to the screen, and which constructor was used decides
 * the branch. Search replies replace the product list and show an empty or error state.
 * Status-change replies clear the order's busy mark, then toast and, on success, refresh the
 * inbox. A search reply whose seq no longer matches the fragment's is dropped.
 */
package com.seldevan.peakhour.ui.common;

import android.view.View;
import android.widget.Toast;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.ResultCallback;
import com.seldevan.peakhour.data.model.IncomingOrder;
import com.seldevan.peakhour.ui.search.SearchFragment;
import com.seldevan.peakhour.ui.suppliermode.IncomingOrdersFragment;

import java.util.List;

/**
 * Result of a search request (SearchFragment, seq, city) or of an inbox status change
 * (IncomingOrdersFragment, order, toast text).
 */
public final class ActionCallback implements ResultCallback {
    /**
     * Each constructor fills its own group and nulls or zeroes the other, so onSuccess and onError
     * branch on whether search is non-null.
     */
    private final SearchFragment search;
    private final int seq;
    private final String city;
    private final IncomingOrdersFragment inbox;
    private final IncomingOrder order;
    private final int toastRes;

    public ActionCallback(SearchFragment search, int seq, String city) {
        this.search = search; this.seq = seq; this.city = city;
        this.inbox = null; this.order = null; this.toastRes = 0;
    }

    public ActionCallback(IncomingOrdersFragment inbox, IncomingOrder order, int toastRes) {
        this.search = null; this.seq = 0; this.city = null;
        this.inbox = inbox; this.order = order; this.toastRes = toastRes;
    }

    @Override
    public void onSuccess(Object result) {
        if (search != null) {
            // A newer search has started since this one: its reply wins.
            if (seq != search.seq || !search.isAdded() || search.getView() == null) return;
            List list = (List) result;
            search.products.items.clear();
            search.products.items.addAll(list);
            search.products.notifyDataSetChanged();
            // The city is named in the empty message, e.g. "No products found in Harbor City".
            if (list.isEmpty()) {
                search.tvState.setText("No products found in " + city);
                search.tvState.setVisibility(View.VISIBLE);
            } else {
                search.tvState.setVisibility(View.GONE);
            }
            return;
        }
        // Skipped when the inbox has left, since requireContext throws on a detached fragment.
        if (!release()) return;
        Toast.makeText(inbox.requireContext(), toastRes, Toast.LENGTH_SHORT).show();
        inbox.onLiveUpdate();
    }

    @Override
    public void onError(String message) {
        if (search != null) {
            // A stale or detached search shows no error either.
            if (seq != search.seq || !search.isAdded() || search.getView() == null) return;
            search.tvState.setText(search.getString(R.string.load_error, message));
            search.tvState.setVisibility(View.VISIBLE);
            return;
        }
        if (!release()) return;
        Toast.makeText(inbox.requireContext(), message, Toast.LENGTH_LONG).show();
    }

    /** Ends the order's in-flight state; false when the inbox has left the screen. */
    private boolean release() {
        // The fragment's busy mark clears even if the screen has gone; the adapter's copy clears
        // only while the adapter exists.
        inbox.busy.remove(order.id);
        if (!inbox.isAdded() || inbox.adapter == null) return false;
        inbox.adapter.busy.remove(order.id);
        inbox.adapter.notifyDataSetChanged();
        return true;
    }
}
