/*
 * Reports UTC time anchored to a value given at construction and advanced by the device's elapsed
 * realtime since then, so later wall-clock changes do not affect it.
 */
package com.pelbera.digitalhealth.novopen.sdk.manager;

import android.os.SystemClock;

import com.pelbera.digitalhealth.novopen.sdk.TimeNowProvider;

class TimeNowProviderImpl implements TimeNowProvider {

    private final long providedUtcMillis;
    private final long startMillis;

    TimeNowProviderImpl(long utcMillis) {
        this.providedUtcMillis = utcMillis;
        this.startMillis = SystemClock.elapsedRealtime();
    }

    @Override
    public long getCurrentUtcMillis() {
        long elapsedMillis = SystemClock.elapsedRealtime() - startMillis;

        // Example: built with 1000000 and asked 2500 ms later, it returns 1002500.
        return providedUtcMillis + elapsedMillis;
    }
}
