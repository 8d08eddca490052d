package com.seldevan.peakhour.data;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate$SerialExecutor;
import androidx.concurrent.futures.AbstractResolvableFuture;
import androidx.constraintlayout.motion.widget.ViewTransition;
import androidx.core.content.res.CamUtils;
import androidx.fragment.app.Fragment;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.AutoValue_TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.ImmutableCollection;
import com.google.common.util.concurrent.CombinedFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.auth.zzae;
import com.google.firebase.auth.zzaj;
import com.google.firebase.components.LazySet;
import com.google.firebase.components.OptionalProvider;
import com.google.firebase.concurrent.CustomThreadFactory;
import com.google.firebase.concurrent.DelegatingScheduledFuture;
import com.google.firebase.crashlytics.internal.common.CrashlyticsController;
import com.google.firebase.crashlytics.internal.send.ReportQueue;
import com.google.firebase.inject.Deferred$DeferredHandler;
import com.google.firebase.inject.Provider;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.ImageDownload;
import com.google.firebase.messaging.Store;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.MainActivity$$ExternalSyntheticLambda1;
import com.seldevan.peakhour.MainActivity$$ExternalSyntheticLambda7;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.Notice;
import com.seldevan.peakhour.ui.common.LiveRefresh;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import kotlin.enums.EnumEntriesKt;

import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.android.HandlerContext;

/**
 * One Runnable type serves many call sites. The int id chosen at construction picks the body, and
 * f$0 and f$1 hold its two captured values.
 */
public final class Async$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    /**
     * General constructor: the id comes first, then the values for f$0 and f$1 in that order.
     */
    public /* synthetic */ Async$$ExternalSyntheticLambda0(int i, Object obj, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    // $r8$classId selects which merged lambda body runs.
    @Override
    public final void run() {
        // Shared loop index, used only by case 2.
        int i = 0;
        switch (this.$r8$classId) {
            case 0:
                // Runs on an Async.IO worker, so call() runs off the main thread. Only the posting
                // of the outcome goes through the main Handler.
                Callable callable = (Callable) this.f$0;
                ResultCallback resultCallback = (ResultCallback) this.f$1;
                Handler handler = Async.MAIN;
                try {
                    // The result lands in f$0 and the callback in f$1. Id 16 then calls onSuccess
                    // with it on the main thread.
                    handler.post(new Async$$ExternalSyntheticLambda0(resultCallback, callable.call(), 16));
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
                    handler.post(new Async$$ExternalSyntheticLambda0(resultCallback, message, 17));
                    return;
                }
            case 1:
                // scheduleNext runs in finally, so the next queued task starts even when this one
                // throws.
                AppCompatDelegate$SerialExecutor serialExecutor = (AppCompatDelegate$SerialExecutor) this.f$0;
                Runnable runnable = (Runnable) this.f$1;
                try {
                    runnable.run();
                    return;
                } finally {
                    serialExecutor.scheduleNext();
                }
            case 2:
                ViewTransition viewTransition = (ViewTransition) this.f$0;
                View[] viewArr = (View[]) this.f$1;
                // -1 means no tag id is set. Set tags receive the current System.nanoTime() value,
                // and cleared tags are set to null.
                if (viewTransition.mSetsTag != -1) {
                    for (View view : viewArr) {
                        view.setTag(viewTransition.mSetsTag, Long.valueOf(System.nanoTime()));
                    }
                }
                if (viewTransition.mClearsTag != -1) {
                    int length = viewArr.length;
                    while (i < length) {
                        viewArr[i].setTag(viewTransition.mClearsTag, null);
                        i++;
                    }
                    return;
                }
                return;
            case 3:
                ((CamUtils) this.f$0).onFontRetrieved((Typeface) this.f$1);
                return;
            case 4:
                JobService jobService = (JobInfoSchedulerService) this.f$0;
                JobParameters jobParameters = (JobParameters) this.f$1;
                int i2 = JobInfoSchedulerService.$r8$clinit;
                // false reports the job as done and asks for no reschedule.
                jobService.jobFinished(jobParameters, false);
                return;
            case 5:
                MaterialButton materialButton = (MaterialButton) this.f$0;
                Runnable runnable2 = (Runnable) this.f$1;
                int[] checkableStates = MaterialButton.CHECKABLE_STATE_SET;
                // The wrapped action runs first. Saved layout params, if any, are restored
                // afterwards and then nulled, so they are restored only once.
                runnable2.run();
                LinearLayout.LayoutParams layoutParams = materialButton.originalLayoutParams;
                if (layoutParams != null) {
                    materialButton.setLayoutParams(layoutParams);
                    materialButton.originalLayoutParams = null;
                    materialButton.originalWidth = -2.14748365E9f;
                }
                materialButton.requestLayout();
                return;
            case 6:
                CombinedFuture combinedFuture = (CombinedFuture) this.f$0;
                ListenableFuture listenableFuture = (ListenableFuture) this.f$1;
                try {
                    // The finally always decrements the pending count, whichever branch returns,
                    // so the combined future cannot miss completion. A cancelled input cancels it
                    // without interrupting.
                    if (listenableFuture.isCancelled()) {
                        combinedFuture.futures = null;
                        combinedFuture.cancel(false);
                        return;
                    }
                    try {
                        // getDone is called only to surface a failure; a successful value is
                        // discarded. An ExecutionException is unwrapped, so its cause is recorded.
                        Futures.getDone(listenableFuture);
                        return;
                    } catch (ExecutionException e2) {
                        combinedFuture.handleException(e2.getCause());
                        return;
                    } catch (Throwable th) {
                        combinedFuture.handleException(th);
                        return;
                    }
                } finally {
                    combinedFuture.decrementCountAndMaybeComplete(null);
                }
            case 7:
                ((CombinedFuture) this.f$0).decrementCountAndMaybeComplete((ImmutableCollection) this.f$1);
                return;
            case 8:
                OptionalProvider optionalProvider = (OptionalProvider) this.f$0;
                Provider provider = (Provider) this.f$1;
                // A second provide() call fails at once. The handler is swapped out under the lock
                // and invoked after leaving it, so handler code never runs while holding the
                // monitor.
                if (optionalProvider.delegate != OptionalProvider.EMPTY_PROVIDER) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                Deferred$DeferredHandler deferredHandler;
                synchronized (optionalProvider) {
                    deferredHandler = optionalProvider.handler;
                    optionalProvider.handler = null;
                    optionalProvider.delegate = provider;
                }
                deferredHandler.handle(provider);
                return;
            case 9:
                LazySet lazySet = (LazySet) this.f$0;
                Provider provider2 = (Provider) this.f$1;
                synchronized (lazySet) {
                    // Until actualSet exists, providers are queued. Afterwards the value is
                    // fetched at once and added directly, all under the same lock.
                    if (lazySet.actualSet == null) {
                        lazySet.providers.add(provider2);
                    } else {
                        lazySet.actualSet.add(provider2.get());
                    }
                }
                return;
            case 10:
                CustomThreadFactory customThreadFactory = (CustomThreadFactory) this.f$0;
                Runnable runnable3 = (Runnable) this.f$1;
                // Priority and StrictMode policy are applied on the running thread itself, before
                // its task. A null policy leaves the thread's existing policy.
                android.os.Process.setThreadPriority(customThreadFactory.priority);
                StrictMode.ThreadPolicy threadPolicy = customThreadFactory.policy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable3.run();
                return;
            case 11:
                Callable callable2 = (Callable) this.f$0;
                zzae completer = (zzae) this.f$1;
                try {
                    Object call = callable2.call();
                    DelegatingScheduledFuture delegatingScheduledFuture = (DelegatingScheduledFuture) completer.zza;
                    // A null result is stored as the NULL sentinel, because the CAS expects null
                    // in an uncompleted slot. Only the first completer succeeds; later results are
                    // dropped.
                    if (call == null) {
                        call = AbstractResolvableFuture.NULL;
                    }
                    if (AbstractResolvableFuture.ATOMIC_HELPER.casValue(delegatingScheduledFuture, null, call)) {
                        AbstractResolvableFuture.complete(delegatingScheduledFuture);
                        return;
                    }
                    return;
                } catch (Exception e3) {
                    completer.setException(e3);
                    return;
                }
            case 12:
                ((CrashlyticsController) this.f$0).doOpenSession((String) this.f$1, Boolean.FALSE);
                return;
            case 13:
                ReportQueue reportQueue = (ReportQueue) this.f$0;
                CountDownLatch countDownLatch = (CountDownLatch) this.f$1;
                // Any upload failure is swallowed, so countDown always runs and a thread waiting
                // on the latch is released.
                try {
                    zzaj transport = reportQueue.transport;
                    Priority priority = Priority.HIGHEST;
                    AutoValue_TransportContext transportContext = ((AutoValue_TransportContext) transport.zza)
                            .withPriority(priority);
                    TransportRuntime.getInstance().uploader.logAndUpdateState(transportContext, 1);
                } catch (Exception unused) {
                }
                countDownLatch.countDown();
                return;
            case 14:
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) this.f$0;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.f$1;
                Store store = FirebaseMessaging.store;
                // Runs the blocking call on this thread. The task gets a result or an exception
                // either way, so its listeners always complete.
                try {
                    taskCompletionSource.setResult(firebaseMessaging.blockingRegister());
                    return;
                } catch (Exception e4) {
                    taskCompletionSource.setException(e4);
                    return;
                }
            case 15:
                ImageDownload imageDownload = (ImageDownload) this.f$0;
                TaskCompletionSource taskCompletionSource2 = (TaskCompletionSource) this.f$1;
                // Same contract as case 14: the task always receives either the download result or
                // the exception.
                try {
                    taskCompletionSource2.setResult(imageDownload.blockingDownload());
                    return;
                } catch (Exception e5) {
                    taskCompletionSource2.setException(e5);
                    return;
                }
            // Cases 16 and 17 run on the main thread via Async.MAIN. f$0 is the result or error
            // message, and f$1 is the callback.
            case 16:
                ((ResultCallback) this.f$1).onSuccess(this.f$0);
                return;
            case 17:
                ((ResultCallback) this.f$1).onError((String) this.f$0);
                return;
            case 18:
                LiveEvents liveEvents = (LiveEvents) this.f$0;
                Notice notice = (Notice) this.f$1;
                // Copy-on-write iteration, so listeners added or removed during dispatch do not
                // disturb this loop.
                Iterator it = ((CopyOnWriteArrayList) liveEvents.listeners).iterator();
                while (it.hasNext()) {
                    MainActivity mainActivity = ((MainActivity$$ExternalSyntheticLambda1) it.next()).f$0;
                    int i3 = MainActivity.$r8$clinit;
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
                        if (!EnumEntriesKt.show(mainActivity, id, title, body, orderId)) {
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
                            make.setAction(R.string.live_view, new MainActivity$$ExternalSyntheticLambda7(mainActivity, 0));
                            make.show();
                        }
                    }
                }
                return;
            // Any id outside 0 to 18 lands here.
            default:
                ((CancellableContinuationImpl) this.f$0).resumeUndispatched((HandlerContext) this.f$1);
                return;
        }
    }

    /**
     * Always builds a case-6 runnable; the trailing int is ignored.
     */
    public /* synthetic */ Async$$ExternalSyntheticLambda0(CombinedFuture combinedFuture, ListenableFuture listenableFuture, int i) {
        this.$r8$classId = 6;
        this.f$0 = combinedFuture;
        this.f$1 = listenableFuture;
    }

    /**
     * The order is swapped here: the callback goes to f$1 and the value to f$0, matching cases 16
     * and 17.
     */
    public /* synthetic */ Async$$ExternalSyntheticLambda0(ResultCallback resultCallback, Object obj, int i) {
        this.$r8$classId = i;
        this.f$1 = resultCallback;
        this.f$0 = obj;
    }
}
