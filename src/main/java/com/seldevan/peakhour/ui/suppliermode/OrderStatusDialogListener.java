package com.seldevan.peakhour.ui.suppliermode;

import android.content.DialogInterface;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.IncomingOrder;

/**
 * Dialog button handler: mode 0 accepts, 1 declines, anything else completes the order,
 * each through IncomingOrdersFragment.update().
 */
public final class OrderStatusDialogListener implements DialogInterface.OnClickListener {
    private final int mode;
    public final IncomingOrdersFragment fragment;
    public final IncomingOrder order;

    /**
     * The mode is fixed per listener, so each dialog button needs its own instance.
     */
    public OrderStatusDialogListener(IncomingOrdersFragment fragment, IncomingOrder order, int i) {
        this.mode = i;
        this.fragment = fragment;
        this.order = order;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0:
                IncomingOrdersFragment f0 = fragment;
                IncomingOrder o0 = order;
                // The action string is passed to updateOrderStatus as-is, and the toast resource
                // goes along with the request.
                String s0 = "accept";
                int t0 = R.string.inbox_toast_accepted;
                f0.update(o0, s0, t0);
                return;
            case 1:
                IncomingOrdersFragment f1 = fragment;
                IncomingOrder o1 = order;
                String s1 = "decline";
                int t1 = R.string.inbox_toast_declined;
                f1.update(o1, s1, t1);
                return;
            // Any mode other than 0 or 1 completes the order, so an unexpected mode still sends a
            // status change.
            default:
                IncomingOrdersFragment f = fragment;
                IncomingOrder o = order;
                String s = "complete";
                int t = R.string.inbox_toast_completed;
                f.update(o, s, t);
        }
    }
}
