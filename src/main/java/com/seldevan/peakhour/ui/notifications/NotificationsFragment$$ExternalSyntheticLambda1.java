package com.seldevan.peakhour.ui.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Trace;

import androidx.collection.ArrayMap;
import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped$Reason;
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard$CriticalSection;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.crashlytics.internal.settings.SettingsController;
import com.google.firebase.inject.Deferred$DeferredHandler;
import com.google.firebase.inject.Provider;
import com.google.firebase.messaging.EnhancedIntentService;
import com.google.firebase.messaging.GmsRpc;
import com.google.firebase.messaging.RequestDeduplicator;
import com.google.firebase.platforminfo.AutoValue_LibraryVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds two captured values and performs one of several callbacks. The interface method called and
 * switching_field together decide how first and second are cast, so a pair of the wrong types
 * throws ClassCastException.
 */
public final class NotificationsFragment$$ExternalSyntheticLambda1 implements SynchronizationGuard$CriticalSection, Deferred$DeferredHandler, OnCompleteListener, Continuation, ComponentFactory {
    // Selects which of the bundled callbacks this instance performs.
    public final int switching_field;
    public final Object first;
    public final Object second;

    public NotificationsFragment$$ExternalSyntheticLambda1(int switchingField, Object first, Object second) {
        this.switching_field = switchingField;
        this.first = first;
        this.second = second;
    }

    @Override // com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
    public final Object execute() {
        // Only 1 deletes events; every other value records dropped-event counts.
        switch (this.switching_field) {
            case 1:
                SettingsController settingsController = (SettingsController) this.first;
                ArrayList arrayList = (ArrayList) this.second;
                SQLiteEventStore sQLiteEventStore = (SQLiteEventStore) (EventStore) settingsController.settingsJsonParser;
                sQLiteEventStore.getClass();
                // The delete is skipped for an empty list, so no statement is compiled with no
                // ids.
                if (arrayList.iterator().hasNext()) {
                    String idList = SQLiteEventStore.toIdList(arrayList);
                    sQLiteEventStore.getDb().compileStatement("DELETE FROM events WHERE _id in " + idList).execute();
                }
                return null;
            default:
                SettingsController settingsController2 = (SettingsController) this.first;
                // second maps a log source name (String) to a dropped count (Integer); each entry
                // is recorded with reason INVALID_PAYLOD, and a null count throws on intValue.
                for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) this.second).entrySet()) {
                    SQLiteEventStore sQLiteEventStore2 = (SQLiteEventStore) ((ClientHealthMetricsStore) settingsController2.settingsTask);
                    sQLiteEventStore2.recordLogEventDropped(((Integer) entry.getValue()).intValue(), LogEventDropped$Reason.INVALID_PAYLOD, (String) entry.getKey());
                }
                return null;
        }
    }

    /**
     * Passes the same provider to both handlers. first always runs before second, and an exception
     * from first stops second from running.
     */
    @Override // com.google.firebase.inject.Deferred.DeferredHandler
    public final void handle(Provider provider) {
        Deferred$DeferredHandler deferredHandler = (Deferred$DeferredHandler) this.first;
        Deferred$DeferredHandler deferredHandler2 = (Deferred$DeferredHandler) this.second;
        deferredHandler.handle(provider);
        deferredHandler2.handle(provider);
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(GmsRpc gmsRpc) {
        String safeValue;
        // 6 builds a library version from a value read off the Context; any other value runs a
        // component's factory inside a trace section.
        switch (this.switching_field) {
            case 6:
                String libraryName = (String) this.first;
                DifferentialMotionFlingController$$ExternalSyntheticLambda0 extractor = (DifferentialMotionFlingController$$ExternalSyntheticLambda0) this.second;
                Context context = (Context) gmsRpc.get(Context.class);
                // Starts empty so that a missing ApplicationInfo yields "" rather than null.
                String value = "";
                switch (extractor.$r8$classId) {
                    case 14:
                        ApplicationInfo applicationInfo = context.getApplicationInfo();
                        if (applicationInfo != null) {
                            value = String.valueOf(applicationInfo.targetSdkVersion);
                        }
                        safeValue = value;
                        break;
                    case 15:
                        ApplicationInfo applicationInfo2 = context.getApplicationInfo();
                        if (applicationInfo2 != null) {
                            value = String.valueOf(applicationInfo2.minSdkVersion);
                        }
                        safeValue = value;
                        break;
                    // Features are checked in a fixed order and the first match wins, so a device
                    // reporting both tv and watch gives "tv"; none of the four gives "".
                    case 16:
                        if (!context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
                            if (!context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                                if (!context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                                    if (!context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
                                        safeValue = "";
                                        break;
                                    } else {
                                        safeValue = "embedded";
                                        break;
                                    }
                                } else {
                                    safeValue = "auto";
                                    break;
                                }
                            } else {
                                safeValue = "watch";
                                break;
                            }
                        } else {
                            safeValue = "tv";
                            break;
                        }
                    // Any other extractor id reports the installing package, passed through
                    // safeValue; an app with no recorded installer gives "".
                    default:
                        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                        if (installerPackageName != null) {
                            safeValue = FirebaseCommonRegistrar.safeValue(installerPackageName);
                        } else {
                            safeValue = value;
                        }
                        break;
                }
                return new AutoValue_LibraryVersion(libraryName, safeValue);
            default:
                String sectionName = (String) this.first;
                Component component = (Component) this.second;
                // endSection sits in finally so begin and end stay paired even when the factory
                // throws; Trace sections must end on the thread that began them.
                try {
                    Trace.beginSection(sectionName);
                    return component.factory.create(gmsRpc);
                } finally {
                    Trace.endSection();
                }
        }
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        ((EnhancedIntentService) this.first).finishTask((Intent) this.second);
    }

    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) {
        RequestDeduplicator requestDeduplicator = (RequestDeduplicator) this.first;
        String str = (String) this.second;
        // Holds the deduplicator's monitor while removing the pending request for this key.
        synchronized (requestDeduplicator) {
            ((ArrayMap) requestDeduplicator.getTokenRequests).remove(str);
        }
        // Returns the same task unchanged, so its result or failure passes on to the next step.
        return task;
    }
}
