/*
 * Steps of a packet exchange: sending a command, awaiting acknowledgement or response,
 * acknowledging with an outcome, then finishing or cancelling.
 */
package com.fenvevik.devicesync.enumeration;

/**
 * List of device transfer states (packet-level).
 */

public enum TransferState {
    PENDING,
    SEND_ICD_COMMAND,
    WAITING_FOR_ACKNOWLEDGEMENT,
    WAITING_FOR_RESPONSE,
    SEND_ACKNOWLEDGEMENT_AND_SUCCEED,
    SEND_ACKNOWLEDGEMENT_AND_WAIT,
    SEND_ACKNOWLEDGEMENT_AND_FAIL,
    COMPLETED,
    CANCELED;
}
