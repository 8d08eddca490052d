/*
 * Handles taps on one supplier inbox row, choosing by kind between changing the order's status,
 * contacting the buyer and opening a details dialog. Each branch reaches the
 * IncomingOrdersFragment by casting the store field of the adapter's Store, so the adapter must be
 * built with a Store holding that fragment. Accepting goes straight to the fragment's update,
 * while completing and declining first pass through its confirm dialog with an OrderStoreRunnable
 * to run. The details dialog hands its buttons to OrderActionClickListener and
 * OrderStatusDialogListener, built with the same order.
 */
package com.seldevan.peakhour.ui.suppliermode;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.IncomingOrder;
import com.seldevan.peakhour.ui.common.Contact;
import com.seldevan.peakhour.ui.common.Format;
import com.seldevan.peakhour.ui.common.ImageLoader;
import com.seldevan.peakhour.ui.common.Store;

/** Taps on an inbox row: kind 0 is the primary button, 1 the secondary one, 2 the row itself (details). */
public final class IncomingOrderClickListener implements View.OnClickListener {
    public final int kind;
    public final IncomingOrderAdapter adapter;
    public final IncomingOrder order;

    public IncomingOrderClickListener(IncomingOrderAdapter adapter, IncomingOrder order, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.order = order;
    }

    @Override
    public final void onClick(View v) {
        String pending = "pending";
        switch (kind) {
            case 0: {
                Store store = adapter.actions;
                // A ClassCastException here means the adapter's Store holds something other than
                // the inbox fragment.
                IncomingOrdersFragment fragment = (IncomingOrdersFragment) store.store;
                String status = order.status;
                // Accepting has no confirmation step; the action name and the accepted toast's
                // string resource go to update together.
                if (pending.equals(status)) {
                    fragment.update(order, "accept", R.string.inbox_toast_accepted);
                    return;
                } else {
                    if ("accepted".equals(status)) {
                        // Completing asks first: the confirm dialog gets the buyer's name in its
                        // body and an OrderStoreRunnable of kind 1 to run.
                        fragment.confirm(R.string.inbox_confirm_complete_title, fragment.getString(R.string.inbox_confirm_complete_body, order.buyerName), R.string.mark_completed, new OrderStoreRunnable(store, order, 1));
                        return;
                    }
                    // Any other status makes the button do nothing, which matches the adapter
                    // hiding the action buttons of finished orders.
                    return;
                }
            }
            case 1: {
                Store store = adapter.actions;
                IncomingOrdersFragment fragment = (IncomingOrdersFragment) store.store;
                String status = order.status;
                // On a pending order the secondary button declines, and only after confirmation,
                // with an OrderStoreRunnable of kind 0.
                if (pending.equals(status)) {
                    fragment.confirm(R.string.inbox_confirm_decline_title, fragment.getString(R.string.inbox_confirm_decline_body, order.buyerName), R.string.decline, new OrderStoreRunnable(store, order, 0));
                    return;
                } else {
                    if ("accepted".equals(status)) {
                        // On an accepted order the same button calls the buyer's phone instead.
                        Contact.call(fragment.requireContext(), order.buyerPhone);
                        return;
                    }
                    return;
                }
            }
            // Any kind other than 0 or 1 builds the details dialog.
            default: {
                IncomingOrdersFragment fragment = (IncomingOrdersFragment) adapter.actions.store;
                // Inflated with a null parent because a dialog, not a view group, hosts the view.
                View view = LayoutInflater.from(fragment.requireContext()).inflate(R.layout.dialog_incoming_order, null);
                StringBuilder sb = new StringBuilder();
                // Same text as the row's second line: quantity 3, unit kg and unit price 2.5 give
                // "3 x kg • " plus Format.price(7.5); a unit price of 0 or less leaves the total
                // out.
                int quantity = order.quantity;
                sb.append(quantity);
                sb.append(" x ");
                sb.append(order.unit);
                double unitPrice = order.unitPrice;
                if (unitPrice > 0.0d) {
                    sb.append(" • ");
                    sb.append(Format.price(quantity * unitPrice));
                }
                ((TextView) view.findViewById(R.id.tv_summary)).setText(sb.toString());
                ((TextView) view.findViewById(R.id.tv_handover)).setText(order.delivery ? fragment.getString(R.string.handover_deliver, order.address) : fragment.getString(R.string.handover_collect));
                ((TextView) view.findViewById(R.id.tv_buyer)).setText(fragment.getString(R.string.buyer_line, order.buyerName, order.buyerPhone));
                // Both contact buttons share one listener class, told apart by the last argument,
                // 0 or 1.
                view.findViewById(R.id.btn_call_buyer).setOnClickListener(new OrderActionClickListener(fragment, order, 0));
                view.findViewById(R.id.btn_wa_buyer).setOnClickListener(new OrderActionClickListener(fragment, order, 1));
                TextView paymentView = (TextView) view.findViewById(R.id.tv_payment);
                ImageView proofView = (ImageView) view.findViewById(R.id.iv_proof);
                String paymentType = order.paymentType;
                // A null or empty payment type shows payment_none; "cod" shows the amount due; any
                // other type shows the method, its reference when present, and either a proof
                // image or a missing-proof note.
                if (paymentType != null && !paymentType.isEmpty()) {
                    if ("cod".equals(paymentType)) {
                        double codUnitPrice = order.unitPrice;
                        // Without a unit price above zero there is no amount, so only the plain
                        // cash-on-delivery label is shown.
                        paymentView.setText(codUnitPrice > 0.0d ? fragment.getString(R.string.payment_cod_line, Format.price(codUnitPrice * quantity)) : fragment.getString(R.string.pay_type_cod));
                    } else {
                        String paymentMethod = order.paymentMethod;
                        String paymentRef = order.paymentRef;
                        if (paymentRef != null && !paymentRef.isEmpty()) {
                            paymentMethod = fragment.getString(R.string.payment_method_line, paymentMethod, paymentRef);
                        }
                        paymentView.setText(paymentMethod);
                        String proofUrl = order.proofUrl;
                        if (proofUrl == null || proofUrl.isEmpty()) {
                            // This replaces the text set just above, adding the missing-proof line
                            // under the method.
                            paymentView.setText(paymentMethod + "\n" + fragment.getString(R.string.proof_missing));
                        } else {
                            // Only this branch makes the proof image visible; no branch hides it.
                            proofView.setVisibility(View.VISIBLE);
                            ImageLoader.load(proofView, proofUrl, R.drawable.ic_add_photo);
                            proofView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    }
                } else {
                    paymentView.setText(R.string.payment_none);
                }
                TextView notesView = (TextView) view.findViewById(R.id.tv_notes);
                String notes = order.notes;
                // Notes are only ever made visible here, when they are non-empty.
                if (notes != null && !notes.isEmpty()) {
                    notesView.setText(notes);
                    notesView.setVisibility(View.VISIBLE);
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext());
                builder.setTitle(order.productName + " • " + order.id);
                builder.setView(view);
                String status = order.status;
                // The dialog's buttons follow the row buttons: pending gets accept (0) and decline
                // (1), accepted gets complete (2), and any other status only a close button; a
                // null listener just closes the dialog.
                if (pending.equals(status)) {
                    builder.setPositiveButton(R.string.accept, new OrderStatusDialogListener(fragment, order, 0));
                    builder.setNegativeButton(R.string.decline, new OrderStatusDialogListener(fragment, order, 1));
                } else if ("accepted".equals(status)) {
                    builder.setPositiveButton(R.string.mark_completed, new OrderStatusDialogListener(fragment, order, 2));
                    builder.setNegativeButton(R.string.close, null);
                } else {
                    builder.setPositiveButton(R.string.close, null);
                }
                builder.show();
                return;
            }
        }
    }
}
