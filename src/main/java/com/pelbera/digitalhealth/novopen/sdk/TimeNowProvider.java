package com.pelbera.digitalhealth.novopen.sdk;

/**
 * Provides the current time in UTC milliseconds.
 */
public interface TimeNowProvider {
    /**
     * Milliseconds since the Unix epoch in UTC.
     */
    long getCurrentUtcMillis();
}
