package com.seldevan.peakhour.data;

/** Success/error callback for data operations. */
public interface ResultCallback<T> {
    /**
     * Async.run calls this on the main thread with the work's result.
     */
    void onSuccess(T value);

    void onError(String message);
}
