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

    /**
     * Unlike the dialog listener there is no accept here: 0 declines and any other value
     * completes.
     */
    public OrderStoreRunnable(Store store, IncomingOrder order, int i) {
        this.mode = i;
        this.store = store;
        this.order = order;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // store.store must hold an IncomingOrdersFragment, or this cast throws
                // ClassCastException.
                IncomingOrdersFragment f0 = (IncomingOrdersFragment) store.store;
                IncomingOrder o0 = order;
                String s0 = "decline";
                int t0 = R.string.inbox_toast_declined;
                f0.update(o0, s0, t0);
                return;
            default:
                IncomingOrdersFragment f = (IncomingOrdersFragment) store.store;
                IncomingOrder o = order;
                String s = "complete";
                int t = R.string.inbox_toast_completed;
                f.update(o, s, t);
        }
    }
}
