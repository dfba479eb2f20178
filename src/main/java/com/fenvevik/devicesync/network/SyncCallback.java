package com.fenvevik.devicesync.network;

/**
 * Told when an upload has gone through.
 */
public interface SyncCallback {
    /**
     * Every Google Analytics event of a batch was sent.
     */
    void onSyncComplete();

    /**
     * The stored events were posted, so they can be deleted.
     */
    void onDeleteStale();
}
