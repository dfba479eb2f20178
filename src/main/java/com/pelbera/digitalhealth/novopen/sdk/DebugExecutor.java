package com.pelbera.digitalhealth.novopen.sdk;

/**
 * Debug executor.
 */
public class DebugExecutor {

    /**
     * The runnable is never invoked, so any work passed here is dropped without running.
     */
    public static void execute(Runnable runnable) {
        // Intentionally does nothing
    }

}
