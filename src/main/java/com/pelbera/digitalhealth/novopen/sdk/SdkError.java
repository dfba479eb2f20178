package com.pelbera.digitalhealth.novopen.sdk;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;

import java.util.Objects;

/**
 * <p>
 * An unchecked error reported by the <code>Manager</code>. Each error carries a <code>Code</code>
 * to ease programmatic handling; a missing code is replaced by <code>Code.UNKNOWN</code>.
 * </p>
 * <p>
 * A <code>SdkError</code> can denote a single error occurrence, or it can be a compound error,
 * by giving the thrown exception a <code>cause</code> which is also a <code>SdkError</code>.
 * </p>
 *
 * @see SdkModelConsumer
 */
public class SdkError extends RuntimeException {

    private final Code code;

    /**
     * Creates an error with the provided message and code
     * @param message the error message
     * @param code the error code
     */
    public SdkError(String message, Code code) {
        this(message, null, code);
    }

    /**
     * Creates an error with the provided message, cause exception and code
     * @param message the failure message
     * @param cause the cause exception
     * @param code the error code
     */
    public SdkError(String message, Throwable cause, Code code) {
        super(message, cause);
        // A null code becomes UNKNOWN, so getCode never returns null.
        this.code = code != null ? code : Code.UNKNOWN;
    }

    public SdkError(String message, ApduException cause) {
        this(message, cause, Code.APDU_EXCEPTION);
    }

    public enum Code {
        TAG_LOST,
        FILTER_DOES_NOT_MATCH,
        NOT_A_NOVO_PEN,
        INVALID_APP_SELECT_NDEF_RESPONSE,
        DOSE_LOG_NOT_AVAILABLE,
        FAILED_LOADING_REGISTERED_NOVO_PENS,
        REGISTERED_NOVO_PENS_NOT_LOADED,
        UNKNOWN_SYSTEM_ID,
        FAILED_DELETING_STORAGE,
        UNKNOWN, APDU_EXCEPTION, SAVING_NOVO_PEN_FAILED, DELETING_NOVO_PEN_FAILED, UNSUPPORTED_FIRMWARE_VERSION, ALREADY_REGISTERED
    }

    /**
     * @return the code for this error
     */
    public Code getCode() {
        return code;
    }

    /**
     * @return human-readable representation of the cause stack of this failure
     */
    public String getExtendedMessage() {
        StringBuilder message = new StringBuilder();
        message.append("Code: ")
                .append(getCode())
                .append(", message: ").append(getMessage())
                .append("\n");
        // Walks nested SdkError causes one level per call; for any other cause only its class name
        // and message are added, with no deeper causes.
        if (getCause() instanceof SdkError) {
            message.append("Caused by\n").append(((SdkError) getCause()).getExtendedMessage());
        } else if (getCause() != null) {
            message.append("Caused by\n").append(getCause().getClass().getSimpleName()).append(": ").append(getCause().getMessage());
        }
        return message.toString();
    }

    /**
     * @return the cause exception for this failure if it is an <code>ApduException</code>, otherwise null.
     */
    public ApduException getApduException() {
        Throwable cause = getCause();
        // Only a direct cause is checked; an ApduException nested deeper returns null.
        return cause instanceof ApduException ? (ApduException) cause : null;
    }

    /**
     * Checks the equality of this failure to another object
     * @param o the object to compare to, can be any object
     * @return {@code true} if the specified object is an error of the same class with the same code, {@code false} otherwise
     */
    @Override
    public boolean equals(Object o) {
        // self check
        if (this == o) {
            return true;
        }

        // null check
        if (o == null) {
            return false;
        }

        // type check and cast
        if (getClass() != o.getClass()) {
            return false;
        }
        SdkError failure = (SdkError) o;
        // field comparison
        return code == failure.code;
    }

    /**
     * @return a hashcode for this failure
     */
    @Override
    public int hashCode() {
        // Based on code alone, consistent with equals.
        return Objects.hash(code);
    }
}
