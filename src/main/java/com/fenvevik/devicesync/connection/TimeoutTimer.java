/*
 * Calls the listener on the given looper's thread if seven seconds pass without restart or cancel.
 * Construction arms the timer at once. restart clears pending callbacks and arms a new delay.
 * cancel clears them and marks the timer as timed out. All state changes are synchronized.
 */
package com.fenvevik.devicesync.connection;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * Notifies the listener when the timer is neither restarted nor cancelled within seven seconds.
 */
final class TimeoutTimer {
    private final Looper looper;
    private final TimeoutListener listener;
    private static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(7);
    /**
     * Replaced by a new Handler on every schedule; cancel removes only the callbacks of the
     * current one.
     */
    private Handler handler;

    /**
     * Set true only by cancel and set false by scheduleTimeout; the timeout callback itself leaves
     * this flag unchanged.
     */
    private boolean timedOut;

    TimeoutTimer(Looper looper, TimeoutListener listener) {
        this.looper = looper;
        this.listener = listener;
        scheduleTimeout();
    }

    private synchronized void scheduleTimeout() {
        timedOut = false;
        handler = new Handler(looper);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onTimeout();
            }
        }, TIMEOUT_MILLIS);
    }

    synchronized boolean isTimedOut() {
        return timedOut;
    }

    synchronized void restart() {
        // Cancel runs first so that the previous delayed callback cannot fire after the new one is
        // armed.
        cancel();
        scheduleTimeout();
    }

    synchronized void cancel() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        timedOut = true;
    }

    interface TimeoutListener {
        void onTimeout();
    }
}
