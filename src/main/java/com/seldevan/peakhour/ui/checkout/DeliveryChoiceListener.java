/*
 * Handles the two buttons of the delivery warning dialog: kind 0 turns delivery mode on in the
 * fragment, and any other kind turns it off, so refusing falls back to collection.
 */
package com.seldevan.peakhour.ui.checkout;

import android.content.DialogInterface;

public final class DeliveryChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final CheckoutFragment fragment;

    public DeliveryChoiceListener(CheckoutFragment checkoutFragment, int kind) {
        this.kind = kind;
        this.fragment = checkoutFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                this.fragment.setDeliver(true);
                return;
            default:
                this.fragment.setDeliver(false);
                return;
        }
    }
}
