package com.seldevan.peakhour.data;

/** Payment records kept on the device (JsonParsers.get reads them). */
public final class PaymentStore {
    /** A persisted payment record. */
    public static final class Record {
        public final String methodId;      // id of the payment method used
        public final String methodLabel;
        public final String payer;
        public final String reference;
        public final long paidAt;
        public final double destLat;
        public final double destLng;

        /**
         * Arguments are stored as passed without checks, so null strings stay null.
         */
        public Record(String methodId, String methodLabel, String payer, String reference,
                      double amount, long paidAt, double destLat, double destLng, String status) {
            this.methodId = methodId;
            this.methodLabel = methodLabel;
            this.payer = payer;
            this.reference = reference;
            this.paidAt = paidAt;
            this.destLat = destLat;
            this.destLng = destLng;
        }
    }
}
