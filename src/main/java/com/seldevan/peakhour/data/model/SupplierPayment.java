package com.seldevan.peakhour.data.model;

/** A payment method a supplier has added: account details, or "cod" = cash on delivery. */
public final class SupplierPayment {
    public final String id, type;
    public final String provider, accountName, accountNumber;
    public final String details;

    public SupplierPayment(String id, String type, String provider, String accountName,
                           String accountNumber, String details) {
        this.id = id == null ? "" : id;
        // type is the only field that stays null if null is passed.
        this.type = type;
        this.provider = provider == null ? "" : provider;
        this.accountName = accountName == null ? "" : accountName;
        this.accountNumber = accountNumber == null ? "" : accountNumber;
        this.details = details == null ? "" : details;
    }

    /**
     * This is an exact, case-sensitive match, so a null type is not cash on delivery.
     */
    public boolean isCod() { return "cod".equals(type); }

    /** One-line label for the payment method. */
    public String label() {
        if (isCod()) return "Cash on delivery";
        // For any other type the label is the provider, which is empty when none was given.
        return provider;
    }
}
