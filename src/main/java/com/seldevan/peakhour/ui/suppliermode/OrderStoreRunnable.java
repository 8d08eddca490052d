/*
 * Holds a decline or complete of one order until run() is called, so it fits the Runnable action
 * that IncomingOrdersFragment.confirm() runs when its positive button is tapped. The fragment is
 * read from store.store at run time and cast, so the store must hold an IncomingOrdersFragment or
 * run() throws ClassCastException.
 */
package com.seldevan.peakhour.ui.suppliermode;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.IncomingOrder;
import com.seldevan.peakhour.ui.common.Store;

/**
 * Runs a status change on the fragment held by {@code store}: mode 0 declines,
 * anything else completes the order.
 */
public final class OrderStoreRunnable implements Runnable {
    private final int mode;
    public final Store store;
    public final IncomingOrder order;

    public OrderStoreRunnable(Store store, IncomingOrder order, int mode) {
        this.mode = mode;
        this.store = store;
        this.order = order;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                IncomingOrdersFragment fragment = (IncomingOrdersFragment) store.store;
                String action = "decline";
                int toast = R.string.inbox_toast_declined;
                fragment.update(order, action, toast);
                return;
            }
            // Every mode except 0 completes the order; there is no accept path here.
            default: {
                IncomingOrdersFragment fragment = (IncomingOrdersFragment) store.store;
                String action = "complete";
                int toast = R.string.inbox_toast_completed;
                fragment.update(order, action, toast);
            }
        }
    }
}
