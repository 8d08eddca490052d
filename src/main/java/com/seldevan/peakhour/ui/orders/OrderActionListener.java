/*
 * Handles taps on an order detail screen's action buttons, where the kind passed at construction
 * picks the behaviour. Kinds 0 and 3 push a new fragment through MainActivity, with the order id
 * under the "order" key. Kinds 1 and 2 hand the supplier's contact details to Contact. Every other
 * kind asks for confirmation before handing the order to DialogButtonListener with code 1.
 */
package com.seldevan.peakhour.ui.orders;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.Order;
import com.seldevan.peakhour.ui.map.TrackOrderFragment;
import com.seldevan.peakhour.ui.profile.DialogButtonListener;

import com.seldevan.peakhour.ui.common.Contact;

/** Click actions on an order's detail screen, chosen by kind. */
public final class OrderActionListener implements View.OnClickListener {
    private final int kind;
    private final OrderDetailFragment fragment;
    private final Order o;
    public OrderActionListener(OrderDetailFragment fragment, Order o, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.o = o;
    }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0: {
                // requireActivity throws if the fragment is detached, and the cast fails if the
                // host is not MainActivity.
                MainActivity activity = (MainActivity) fragment.requireActivity();
                Fragment track = new TrackOrderFragment();
                Bundle b = new Bundle();
                b.putString("order", o.id);
                track.setArguments(b);
                activity.push(track);
                break;
            }
            case 1:
                Contact.call(fragment.requireContext(), o.supplierPhone);
                break;
            case 2:
                // An empty WhatsApp number falls back to the supplier phone; supplierWhatsapp must
                // not be null, because isEmpty is called on it. The prefilled text reads "Hi
                // <supplierName>, about my PeakHour request <id> (<quantity> x <productName>). ",
                // for example "(3 x <productName>)" when the quantity is 3.
                Contact.whatsapp(fragment.requireContext(),
                        !o.supplierWhatsapp.isEmpty() ? o.supplierWhatsapp : o.supplierPhone,
                        "Hi " + o.supplierName + ", about my PeakHour request "
                                + o.id + " (" + o.quantity + " x "
                                + o.productName + "). ");
                break;
            case 3: {
                MainActivity activity = (MainActivity) fragment.requireActivity();
                Fragment review = new ReviewFragment();
                Bundle b = new Bundle();
                b.putString("order", o.id);
                // The supplier name goes with the order id because ReviewFragment shows it in its
                // tv_supplier label.
                b.putString("supplier", o.supplierName);
                review.setArguments(b);
                activity.push(review);
                break;
            }
            default:
                // The default branch catches kind 4 and any other unlisted value. "Keep" has a
                // null listener, so it only closes the dialog; only "yes, cancel" reaches
                // DialogButtonListener.
                new MaterialAlertDialogBuilder(fragment.requireContext())
                        .setTitle(R.string.cancel_confirm)
                        .setMessage(R.string.cancel_confirm_body)
                        .setNegativeButton(R.string.keep, null)
                        .setPositiveButton(R.string.yes_cancel,
                                new DialogButtonListener(1, fragment, o))
                        .show();
                break;
        }
    }
}
