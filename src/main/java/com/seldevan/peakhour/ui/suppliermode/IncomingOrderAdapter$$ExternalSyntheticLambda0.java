package com.seldevan.peakhour.ui.suppliermode;

import android.content.DialogInterface;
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
import com.seldevan.peakhour.ui.search.OfferAdapter;
import kotlin.ResultKt;
import kotlin.io.ByteStreamsKt;
import com.seldevan.peakhour.ui.common.Store;

public final class IncomingOrderAdapter$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final int $r8$classId;
    public final IncomingOrderAdapter f$0;
    public final IncomingOrder f$1;

    public IncomingOrderAdapter$$ExternalSyntheticLambda0(IncomingOrderAdapter offerAdapter, IncomingOrder incomingOrder, int i) {
        this.$r8$classId = i;
        this.f$0 = offerAdapter;
        this.f$1 = incomingOrder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        int classId = this.$r8$classId;
        String code = "pending";
        IncomingOrderAdapter offerAdapter = this.f$0;
        IncomingOrder incomingOrder = this.f$1;
        switch (classId) {
            case 0:
                Store store = (Store) offerAdapter.actions;
                IncomingOrdersFragment incomingOrdersFragment = (IncomingOrdersFragment) store.store;
                String status = incomingOrder.status;
                if (code.equals(status)) {
                    incomingOrdersFragment.update(incomingOrder, "accept", R.string.inbox_toast_accepted);
                    return;
                } else {
                    if ("accepted".equals(status)) {
                        incomingOrdersFragment.confirm(R.string.inbox_confirm_complete_title, incomingOrdersFragment.getString(R.string.inbox_confirm_complete_body, incomingOrder.buyerName), R.string.mark_completed, new OrderStoreRunnable(store, incomingOrder, 1));
                        return;
                    }
                    return;
                }
            case 1:
                Store store2 = (Store) offerAdapter.actions;
                IncomingOrdersFragment incomingOrdersFragment2 = (IncomingOrdersFragment) store2.store;
                String status2 = incomingOrder.status;
                if (code.equals(status2)) {
                    incomingOrdersFragment2.confirm(R.string.inbox_confirm_decline_title, incomingOrdersFragment2.getString(R.string.inbox_confirm_decline_body, incomingOrder.buyerName), R.string.decline, new OrderStoreRunnable(store2, incomingOrder, 0));
                    return;
                } else {
                    if ("accepted".equals(status2)) {
                        Contact.call(incomingOrdersFragment2.requireContext(), incomingOrder.buyerPhone);
                        return;
                    }
                    return;
                }
            default:
                IncomingOrdersFragment incomingOrdersFragment3 = (IncomingOrdersFragment) ((Store) offerAdapter.actions).store;
                View view = LayoutInflater.from(incomingOrdersFragment3.requireContext()).inflate(R.layout.dialog_incoming_order, null);
                StringBuilder sb = new StringBuilder();
                int quantity = incomingOrder.quantity;
                sb.append(quantity);
                sb.append(" x ");
                sb.append(incomingOrder.unit);
                double unitPrice = incomingOrder.unitPrice;
                if (unitPrice > 0.0d) {
                    sb.append(" • ");
                    sb.append(Format.price(quantity * unitPrice));
                }
                ((TextView) view.findViewById(R.id.tv_summary)).setText(sb.toString());
                ((TextView) view.findViewById(R.id.tv_handover)).setText(incomingOrder.delivery ? incomingOrdersFragment3.getString(R.string.handover_deliver, incomingOrder.address) : incomingOrdersFragment3.getString(R.string.handover_collect));
                ((TextView) view.findViewById(R.id.tv_buyer)).setText(incomingOrdersFragment3.getString(R.string.buyer_line, incomingOrder.buyerName, incomingOrder.buyerPhone));
                view.findViewById(R.id.btn_call_buyer).setOnClickListener(new OrderActionClickListener(incomingOrdersFragment3, incomingOrder, 0));
                view.findViewById(R.id.btn_wa_buyer).setOnClickListener(new OrderActionClickListener(incomingOrdersFragment3, incomingOrder, 1));
                TextView paymentView = (TextView) view.findViewById(R.id.tv_payment);
                ImageView proofView = (ImageView) view.findViewById(R.id.iv_proof);
                String paymentType = incomingOrder.paymentType;
                if (paymentType != null && !paymentType.isEmpty()) {
                    if ("cod".equals(paymentType)) {
                        double codUnitPrice = incomingOrder.unitPrice;
                        paymentView.setText(codUnitPrice > 0.0d ? incomingOrdersFragment3.getString(R.string.payment_cod_line, Format.price(codUnitPrice * quantity)) : incomingOrdersFragment3.getString(R.string.pay_type_cod));
                    } else {
                        String paymentMethod = incomingOrder.paymentMethod;
                        String paymentRef = incomingOrder.paymentRef;
                        if (paymentRef != null && !paymentRef.isEmpty()) {
                            paymentMethod = incomingOrdersFragment3.getString(R.string.payment_method_line, paymentMethod, paymentRef);
                        }
                        paymentView.setText(paymentMethod);
                        String proofUrl = incomingOrder.proofUrl;
                        if (proofUrl == null || proofUrl.isEmpty()) {
                            paymentView.setText(paymentMethod + "\n" + incomingOrdersFragment3.getString(R.string.proof_missing));
                        } else {
                            proofView.setVisibility(0);
                            ImageLoader.load(proofView, proofUrl, R.drawable.ic_add_photo);
                            proofView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    }
                } else {
                    paymentView.setText(R.string.payment_none);
                }
                TextView textView = (TextView) view.findViewById(R.id.tv_notes);
                String notes = incomingOrder.notes;
                if (notes != null && !notes.isEmpty()) {
                    textView.setText(notes);
                    textView.setVisibility(0);
                }
                MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(incomingOrdersFragment3.requireContext());
                materialAlertDialogBuilder.setTitle(incomingOrder.productName + " • " + incomingOrder.id);
                materialAlertDialogBuilder.setView(view);
                String status3 = incomingOrder.status;
                if (code.equals(status3)) {
                    materialAlertDialogBuilder.setPositiveButton(R.string.accept, new OrderStatusDialogListener(incomingOrdersFragment3, incomingOrder, 0));
                    materialAlertDialogBuilder.setNegativeButton(R.string.decline, new OrderStatusDialogListener(incomingOrdersFragment3, incomingOrder, 1));
                } else if ("accepted".equals(status3)) {
                    materialAlertDialogBuilder.setPositiveButton(R.string.mark_completed, new OrderStatusDialogListener(incomingOrdersFragment3, incomingOrder, 2));
                    materialAlertDialogBuilder.setNegativeButton(R.string.close, (DialogInterface.OnClickListener) null);
                } else {
                    materialAlertDialogBuilder.setPositiveButton(R.string.close, (DialogInterface.OnClickListener) null);
                }
                materialAlertDialogBuilder.show();
                return;
        }
    }
}
