/*
 * Notifies the caller during association, right after the application is selected.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

public interface NovoPenSessionCallback {

    void onAppSelected();

}
