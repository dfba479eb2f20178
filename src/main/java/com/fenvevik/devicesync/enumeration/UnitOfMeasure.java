package com.fenvevik.devicesync.enumeration;

/**
 * Unit a meter shows readings in; the ordinal is the meter's unit byte (MGDL = 0, MMOLL = 1).
 */
public enum UnitOfMeasure {
    MGDL,
    /**
     * A new unit must go after MMOLL so the existing bytes keep their meaning.
     */
    MMOLL;
}
