package com.seldevan.peakhour.data;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;

import androidx.constraintlayout.motion.widget.ViewTransition;
import androidx.fragment.app.Fragment;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.ImmutableCollection;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.inject.Provider;
import com.google.firebase.messaging.ImageDownload;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.ActivityLiveListener;
import com.seldevan.peakhour.MainActivityClickAction;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.Notice;
import com.seldevan.peakhour.data.push.Notifier;
import com.seldevan.peakhour.ui.common.LiveRefresh;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import kotlin.enums.EnumEntriesKt;

import kotlin.Unit;

import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.android.HandlerContext;

/**
 * One Runnable type serves many call sites. The int id chosen at construction picks the body, and
 * first and second hold its two captured values.
 */
public final class AsyncRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * General constructor: the id comes first, then the values for first and second in that order.
     */
    public AsyncRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    // kind selects which of these bodies runs.
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Runs on an Async.IO worker, so call() runs off the main thread. Only the posting
                // of the outcome goes through the main Handler.
                Callable callable = (Callable) this.first;
                ResultCallback resultCallback = (ResultCallback) this.second;
                Handler handler = Async.MAIN;
                try {
                    // The result lands in first and the callback in second. Id 16 then calls onSuccess
                    // with it on the main thread.
                    handler.post(new AsyncRunnable(resultCallback, callable.call(), 16));
                    return;
                } catch (Exception e) {
                    // getMessage() may be null, so the simple class name is sent instead and
                    // onError never gets null. For example, a bare IllegalStateException yields
                    // "IllegalStateException". Only Exception is caught here, so a thrown Error
                    // posts no callback.
                    String message = e.getMessage();
                    if (message == null) {
                        message = e.getClass().getSimpleName();
                    }
                    handler.post(new AsyncRunnable(resultCallback, message, 17));
                    return;
                }
            case 4:
                JobService jobService = (JobInfoSchedulerService) this.first;
                JobParameters jobParameters = (JobParameters) this.second;
                // false reports the job as done and asks for no reschedule.
                jobService.jobFinished(jobParameters, false);
                return;
            case 15:
                ImageDownload imageDownload = (ImageDownload) this.first;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.second;
                // The task always receives either the download result or
                // the exception.
                try {
                    taskCompletionSource.setResult(imageDownload.blockingDownload());
                    return;
                } catch (Exception e) {
                    taskCompletionSource.setException(e);
                    return;
                }
            // Cases 16 and 17 run on the main thread via Async.MAIN. first is the result or error
            // message, and second is the callback.
            case 16:
                ((ResultCallback) this.second).onSuccess(this.first);
                return;
            case 17:
                ((ResultCallback) this.second).onError((String) this.first);
                return;
            case 18:
                LiveEvents liveEvents = (LiveEvents) this.first;
                Notice notice = (Notice) this.second;
                // Copy-on-write iteration, so listeners added or removed during dispatch do not
                // disturb this loop.
                Iterator it = ((CopyOnWriteArrayList) liveEvents.listeners).iterator();
                while (it.hasNext()) {
                    MainActivity mainActivity = ((ActivityLiveListener) it.next()).activity;
                    // Activities that are finishing or destroyed are skipped, so no fragment or
                    // view work touches them.
                    if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                        Fragment findFragmentById = mainActivity.getSupportFragmentManager().findFragmentById(R.id.container);
                        // Only an added fragment implementing LiveRefresh is refreshed.
                        if ((findFragmentById instanceof LiveRefresh) && findFragmentById.isAdded()) {
                            ((LiveRefresh) findFragmentById).onLiveUpdate();
                        }
                        String orderId = notice.orderId;
                        String id = notice.id;
                        String title = notice.title;
                        String body = notice.body;
                        // Fall back to an in-app snackbar when no notification was shown.
                        if (!Notifier.show(mainActivity, id, title, body, orderId)) {
                            View findViewById = mainActivity.findViewById(android.R.id.content);
                            // The text is the title alone, or "title: body" when body is
                            // non-empty, e.g. "Order ready: Collect at counter".
                            if (!body.isEmpty()) {
                                title = title + ": " + body;
                            }
                            // Duration 0 is Snackbar.LENGTH_LONG.
                            Snackbar make = Snackbar.make(findViewById, title, 0);
                            // 0 is View.VISIBLE. Anchoring places the snackbar above the bottom
                            // nav only while it is shown.
                            if (mainActivity.nav.getVisibility() == 0) {
                                make.setAnchorView(mainActivity.nav);
                            }
                            make.setAction(R.string.live_view, new MainActivityClickAction(mainActivity, 0));
                            make.show();
                        }
                    }
                }
                return;
            // Any id outside 0 to 18 lands here.
            default:
                ((CancellableContinuationImpl) this.first).resumeUndispatched((HandlerContext) this.second, Unit.INSTANCE);
                return;
        }
    }

    /**
     * The order is swapped here: the callback goes to second and the value to first, matching cases 16
     * and 17.
     */
    public AsyncRunnable(ResultCallback resultCallback, Object value, int kind) {
        this.kind = kind;
        this.second = resultCallback;
        this.first = value;
    }
}
