package com.fenvevik.devicesync.enumeration;

/**
 * State of the device manager, following the Bluetooth adapter.
 */
public enum OneTouchDeviceManagerState {
    NOT_READY,
    READY,
    BLUETOOTH_OFF,
    /**
     * Kept apart from BLUETOOTH_OFF, which is a state the adapter can leave.
     */
    BLUETOOTH_NOT_SUPPORTED;
}
