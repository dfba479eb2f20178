package com.fenvevik.devicesync.listener;

import com.fenvevik.devicesync.enumeration.OneTouchDeviceManagerState;
import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.model.OneTouchDevice;

import java.util.List;

/**
 * This interface provides callbacks for events related to the OneTouch DeviceSync Manager.
 */
public interface OneTouchDeviceManagerListener {

    /**
     * Indicates that the DeviceSync Manager state has changed.
     *
     * @param state the OneTouchDeviceManagerState
     */
    void onStateChanged(OneTouchDeviceManagerState state);

    /**
     * Indicates that the scanning operation has completed.
     *
     * @param paired a list of the paired OneTouchDevice
     * @param error the OneTouchError, if any.
     */
    void onScanComplete(List<OneTouchDevice> paired, OneTouchError error);

    /**
     * Indicates that a OneTouchDevice has been detected.
     *
     * @param foundOneTouchDevice the detected OneTouchDevice
     */
    void onDeviceFound(OneTouchDevice foundOneTouchDevice);

    /**
     * Indicates that a OneTouchDevice has been connected.
     *
     * @param connectedOneTouchDevice the connected OneTouchDevice
     */
    void onDeviceConnected(OneTouchDevice connectedOneTouchDevice);
}
