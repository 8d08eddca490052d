package com.seldevan.peakhour.ui.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Trace;

import androidx.collection.ArrayMap;

import com.google.firebase.inject.Deferred;
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.crashlytics.internal.settings.SettingsController;
import com.google.firebase.inject.Provider;
import com.google.firebase.messaging.EnhancedIntentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds two captured values and performs one of several callbacks. The interface method called and
 * kind together decide how first and second are cast, so a pair of the wrong types
 * throws ClassCastException.
 */
public final class NoticeClick implements Deferred.DeferredHandler {
    // Selects which of the bundled callbacks this instance performs.
    public final int kind;
    public final Object first;
    public final Object second;

    public NoticeClick(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Passes the same provider to both handlers. first always runs before second, and an exception
     * from first stops second from running.
     */
    @Override // com.google.firebase.inject.Deferred.DeferredHandler
    public final void handle(Provider provider) {
        Deferred.DeferredHandler deferredHandler = (Deferred.DeferredHandler) this.first;
        Deferred.DeferredHandler deferredHandler2 = (Deferred.DeferredHandler) this.second;
        deferredHandler.handle(provider);
        deferredHandler2.handle(provider);
    }

}
