package com.seldevan.peakhour.ui.suppliermode;

import android.content.Context;
import android.view.View;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.IncomingOrder;
import com.seldevan.peakhour.ui.common.Contact;

/**
 * Inbox row handlers: mode 0 calls the buyer; any other mode opens WhatsApp to the
 * buyer with a pre-filled message.
 */
public final class OrderActionClickListener implements View.OnClickListener {
    private final int mode;
    public final IncomingOrdersFragment fragment;
    public final IncomingOrder order;

    /**
     * mode picks the behaviour: 0 calls the buyer, any other value opens WhatsApp.
     */
    public OrderActionClickListener(IncomingOrdersFragment fragment, IncomingOrder order, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.order = order;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                // requireContext() throws if the fragment was detached before the row was tapped.
                Context context = fragment.requireContext();
                String phone = order.buyerPhone;
                Contact.call(context, phone);
                return;
            default:
                Context c = fragment.requireContext();
                String number = order.buyerPhone;
                // buyer_wa_message must take three arguments in this order: buyer name, order id,
                // product name.
                String msg = fragment.getString(R.string.buyer_wa_message,
                        order.buyerName, order.id, order.productName);
                Contact.whatsapp(c, number, msg);
                return;
        }
    }
}
