/*
 * Outcomes of a device operation, from NO_ERROR through Bluetooth, connection, power, parameter,
 * support and timeout failures.
 */
package com.fenvevik.devicesync.enumeration;

public enum OneTouchError {
    NO_ERROR,
    MANAGER_NOT_READY,
    BLUETOOTH_OFF,
    BLUETOOTH_NOT_SUPPORTED,
    DEVICE_NOT_PAIRED,
    FAILED_TO_CONNECT,
    OPERATION_FAILED,
    OPERATION_TIMED_OUT,
    INVALID_PARAMETER,
    INSUFFICIENT_POWER,
    OPERATION_NOT_SUPPORTED_BY_DEVICE,
}
