package com.fenvevik.devicesync.enumeration;

/**
 * List of device response codes.
 *
 * These are used to respond to general commands.
 */
public enum ResponseCode {

    /**
     * Ordinal order may matter to callers mapping device codes; keep it stable.
     */
    OK,
    NOT_AUTHORIZED,
    NOT_SUPPORTED,
    INVALID_PARAMETERS,
    INSUFFICIENT_POWER,
    FAILED;
}
