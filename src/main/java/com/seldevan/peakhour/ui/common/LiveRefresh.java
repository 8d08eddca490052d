package com.seldevan.peakhour.ui.common;

/**
 * Live-data hook: implemented by screens that silently re-fetch their data when a live update arrives.
 */
public interface LiveRefresh {
    /**
     * Called for each live update. Implementations re-fetch their data without user action.
     */
    void onLiveUpdate();
}
