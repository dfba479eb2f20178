package com.fenvevik.devicesync.enumeration;

/**
 * Log levels, compared by ordinal: a message is written when the configured level is at or past
 * its level, so NONE must stay first.
 */
public enum OneTouchLogLevel {
    NONE,
    /**
     * A level added after DEBUG is written only when the configured level is at or past it.
     */
    DEBUG;
}
