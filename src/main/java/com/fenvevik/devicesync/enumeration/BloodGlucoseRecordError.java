package com.fenvevik.devicesync.enumeration;

/**
 * Out-of-range result of a reading, as BloodGlucoseRecord.getError reports it.
 */
public enum BloodGlucoseRecordError {
    /**
     * The value for a reading that is neither too low nor too high.
     */
    NO_ERROR,
    LOW_GLUCOSE,
    HIGH_GLUCOSE;
}
