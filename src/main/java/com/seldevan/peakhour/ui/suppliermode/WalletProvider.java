package com.seldevan.peakhour.ui.suppliermode;

import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.SupplierPayment;

/** The mobile wallets offered in the payment-method editor, in spinner order. */
public enum WalletProvider {
    ECOCASH("EcoCash"),
    ONEMONEY("OneMoney"),
    INNBUCKS("InnBucks"),
    TELECASH("Telecash"),
    OMARI("O'mari");

    /** The name shown in the spinner and saved as the method's provider. */
    public final String label;

    WalletProvider(String label) { this.label = label; }

    /** Logo of a saved method's row: cash on delivery, bank, or any wallet. */
    public static int logoFor(SupplierPayment p) {
        if (p.isCod()) return R.drawable.logo_cod;
        return "bank".equals(p.type) ? R.drawable.logo_bank : R.drawable.logo_wallet;
    }
}
