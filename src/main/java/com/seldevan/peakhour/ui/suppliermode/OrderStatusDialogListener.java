/*
 * Turns a dialog button tap into an order status change. The mode fixed at construction picks the
 * action string and toast text passed to IncomingOrdersFragment.update(), which sends the request
 * and drops the tap if that order already has a change in flight. The dialog's button index is
 * ignored.
 */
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

    public OrderStatusDialogListener(IncomingOrdersFragment fragment, IncomingOrder order, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.order = order;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Any mode other than 0 or 1 falls through to complete, so mode 2 and mode -1 both
        // complete the order.
        switch (mode) {
            case 0: {
                String action = "accept";
                int toast = R.string.inbox_toast_accepted;
                fragment.update(order, action, toast);
                return;
            }
            case 1: {
                String action = "decline";
                int toast = R.string.inbox_toast_declined;
                fragment.update(order, action, toast);
                return;
            }
            default: {
                String action = "complete";
                int toast = R.string.inbox_toast_completed;
                fragment.update(order, action, toast);
            }
        }
    }
}
