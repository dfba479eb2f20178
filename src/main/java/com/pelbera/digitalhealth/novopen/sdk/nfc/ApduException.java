/*
 * Signals a failed card exchange and keeps its status bytes, which isStatusOk compares with
 * Tag4DataStream.STATUS_OK.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import com.pelbera.digitalhealth.novopen.sdk.nfc.response.Tag4DataStream;

public class ApduException extends Exception {
    private final ByteArray statusBytes;

    public ApduException(String message, ByteArray statusBytes) {
        super(message);
        this.statusBytes = statusBytes;
    }

    public ApduException(String message, Throwable throwable) {
        super(message, throwable);
        // Empty rather than null, so isStatusOk can compare without a null check.
        statusBytes = ByteArray.of();
    }

    public boolean isStatusOk() {
        return statusBytes.equals(Tag4DataStream.STATUS_OK);
    }

}
