package com.fenvevik.devicesync.enumeration;

/**
 * Status of a stored record. The ordinal is the meter's status byte; an unknown byte is read as
 * CORRUPT.
 */
public enum RecordStatus {
    NOT_CORRUPT,
    CORRUPT,
    /**
     * Byte 2; any byte past the last ordinal reads as CORRUPT, not ERROR.
     */
    ERROR;
}
