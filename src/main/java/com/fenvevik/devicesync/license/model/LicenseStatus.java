package com.fenvevik.devicesync.license.model;

/**
 * Defines the current status of the Analytics License.
 */
public enum LicenseStatus {

    /**
     * The constants are listed in the same order as their ordinal values, so reordering them
     * changes each ordinal.
     */
    ACTIVE,

    INACTIVE,

    TERMINATE,

    EXPIRED
}
