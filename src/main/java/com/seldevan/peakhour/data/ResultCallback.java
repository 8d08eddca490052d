package com.seldevan.peakhour.data;

/** Success/error callback for data operations. */
public interface ResultCallback {
    /**
     * LiveEvents calls this on the main thread with a Notice.
     */
    void onSuccess(Object value);

    void onError(String message);
}
