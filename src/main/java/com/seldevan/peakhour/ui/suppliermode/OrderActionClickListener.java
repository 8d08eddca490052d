package com.seldevan.peakhour.ui.suppliermode;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.IncomingOrder;

import kotlin.io.ByteStreamsKt;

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
     * i picks the behaviour: 0 calls the buyer, any other value opens WhatsApp.
     */
    public OrderActionClickListener(IncomingOrdersFragment fragment, IncomingOrder order, int i) {
        this.mode = i;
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
                Fragment f = fragment;
                Fragment host = f;
                Context c = host.requireContext();
                IncomingOrder o = order;
                String n = o.buyerPhone;
                // buyer_wa_message must take three arguments in this order: buyer name, order id,
                // product name.
                String msg = host.getString(R.string.buyer_wa_message,
                        o.buyerName, o.id, o.productName);
                Contact.whatsapp(c, n, msg);
                return;
        }
    }
}
