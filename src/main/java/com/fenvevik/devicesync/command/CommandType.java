package com.fenvevik.devicesync.command;

/**
 * Kind of a queued request; the manager picks the operation to run from it.
 */
public enum CommandType {
    /**
     * One value per command class; each constructor passes its own.
     */
    READING_INFO,
    WRITING_CLOCK,
    WRITING_TARGET_RANGE,
    READING_BLOOD_GLUCOSE;
}
