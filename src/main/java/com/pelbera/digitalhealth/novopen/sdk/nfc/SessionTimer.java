/*
 * Provides the millisecond clock that the session uses to age associations.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

public interface SessionTimer {
    long getElapsedRealtime();
}
