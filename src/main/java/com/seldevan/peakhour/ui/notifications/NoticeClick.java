package com.seldevan.peakhour.ui.notifications;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * Click holder of the notice list: first is the NotificationsFragment and second its UserPrefs,
 * which ChipClickListener reads when a notice is tapped. As a Deferred handler it instead casts
 * both to handlers, so a pair of the wrong types throws ClassCastException.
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
