package com.fenvevik.devicesync.listener;

/**
 * Told when an operation has finished, whatever its result, so the next queued one can start.
 */
public interface OperationListener {
    /**
     * Must be called on failure too; otherwise the next queued operation never starts.
     */
    void onComplete();
}
