package com.seldevan.peakhour.data;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Tiny async helper: runs the work on a small background pool and delivers
 * its result, or an error string, on the main thread.
 */
public abstract class Async {

    /**
     * Three worker threads shared by every run() call; further work waits in the pool's queue.
     */
    public static final ExecutorService IO = Executors.newFixedThreadPool(3);
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The callback fires on the main thread: onSuccess with the result, or onError with a message.
     */
    public static <T> void run(Callable<T> work, final ResultCallback<T> callback) {
        IO.execute(new AsyncRunnable(0, work, callback));
    }

    /** As above, with one callback that gets the result, or null when the work failed. */
    public static <T> void run(Callable<T> work, Consumer<T> done) {
        run(work, done, message -> done.accept(null));
    }

    /** As above, with separate callbacks for the result and the error message. */
    public static <T> void run(Callable<T> work, Consumer<T> ok, Consumer<String> error) {
        run(work, new ResultCallback<T>() {
            @Override public void onSuccess(T value) { ok.accept(value); }
            @Override public void onError(String message) { error.accept(message); }
        });
    }
}
