package com.fenvevik.devicesync.command;

/**
 * State of a queued request: PENDING until the manager starts it.
 */
public enum CommandState {
    /**
     * Every request waits in this state until the manager starts it.
     */
    PENDING,
    IN_PROGRESS;
}
