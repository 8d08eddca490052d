/*
 * Serves two roles chosen by kind. Kind 0 is a payment method row and selects its method unless an
 * order is in flight; any other kind is the copy button and puts the method's account number on
 * the clipboard.
 */
package com.seldevan.peakhour.ui.checkout;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.SupplierPayment;

public final class PaymentRowClickListener implements View.OnClickListener {
    public final int kind;
    public final CheckoutFragment fragment;
    public final SupplierPayment payment;

    public PaymentRowClickListener(CheckoutFragment checkoutFragment, SupplierPayment supplierPayment, int kind) {
        this.kind = kind;
        this.fragment = checkoutFragment;
        this.payment = supplierPayment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SupplierPayment supplierPayment = this.payment;
        CheckoutFragment checkoutFragment = this.fragment;
        switch (this.kind) {
            case 0:
                if (!checkoutFragment.busy) {
                    checkoutFragment.select(supplierPayment);
                    return;
                }
                return;
            default:
                ClipboardManager clipboardManager = (ClipboardManager) checkoutFragment.requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // No copy is made and no toast appears if the clipboard service is unavailable.
                if (clipboardManager != null) {
                    // All whitespace is stripped before copying, so 12 34 56 becomes 123456; the
                    // method label serves as the clip label.
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(supplierPayment.label(), supplierPayment.accountNumber.replaceAll("\\s", "")));
                    Toast.makeText(checkoutFragment.requireContext(), R.string.co_copied, Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
        }
    }
}
