/*
 * Checked exception for failed reads, writes or deletion of the stored pen file.
 */
package com.pelbera.digitalhealth.novopen.sdk.manager;

public class StoreException extends Exception {
    public StoreException(String message, Throwable e) {
        super(message, e);
    }
}
