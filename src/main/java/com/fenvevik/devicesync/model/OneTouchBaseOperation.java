package com.fenvevik.devicesync.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;

/**
 * This class provides operations for handling Devices.
 *
 */
@SuppressWarnings("WeakerAccess")
public class OneTouchBaseOperation {

    /**
     * Reference device.
     */
    protected OneTouchDevice mOneTouchDevice;

    /**
     * Package-private, so operations are created only inside the model package, each bound to one
     * device.
     */
    OneTouchBaseOperation(final OneTouchDevice oneTouchDeviceRef) {
        this.mOneTouchDevice = oneTouchDeviceRef;
    }

    /**
     * Retrieve the blood glucose records from the Device.
     *
     * @param context    the Application {@link Context}
     * @param anchor     the starting read value to read.
     * @param testType   requested {@link BloodGlucoseTestType}
     * @param onComplete {@link CompletionListener} that will be called when the operation
     *                   finishes.
     */
    @JsonIgnore
    public void getBloodGlucoseRecords(Context context,
                                       Integer anchor,
                                       BloodGlucoseTestType testType,
                                       CompletionListener<BloodGlucoseRecordResponse> onComplete) {
        // Each operation is handed to the singleton manager together with this device. The
        // listener is notified later, not on return.
        OneTouchDeviceManager.getInstance(context)
                .onGlucoseRecordsRequested(mOneTouchDevice, context, anchor, testType, onComplete);
    }

    /**
     * Retrieve information about the Device.
     *
     * @param context    the Application {@link Context}
     * @param onComplete {@link CompletionListener} that will be called when the operation
     *                   finishes.
     */
    @JsonIgnore
    public void getDeviceInfo(Context context,
                              CompletionListener<OneTouchDeviceInfo> onComplete) {
        // Goes through the same singleton manager as the other operations, with the device set at
        // construction.
        OneTouchDeviceManager.getInstance(context)
                .onDeviceInfoRequested(mOneTouchDevice, context, onComplete);
    }

    /**
     * Set the upper/lower blood glucose target value.
     *
     * @param context    the Application {@link Context}
     * @param type       The {@link BloodGlucoseTargetType}
     * @param value      Blood glucose target value to write
     * @param onComplete {@link CompletionListener} that will be called when the operation
     *                   finishes.
     */
    @JsonIgnore
    public void setBloodGlucoseTarget(Context context,
                                      BloodGlucoseTargetType type,
                                      Integer value,
                                      CompletionListener<Integer> onComplete) {
        // The value is boxed, so a null can reach the manager; it is passed through unchecked.
        OneTouchDeviceManager.getInstance(context)
                .onWriteTargetRangeRequested(mOneTouchDevice, context, type, value, onComplete);
    }

    /**
     * Set the SMBG device's clock.
     *
     * @param context     the Application {@link Context}
     * @param epochMillis The time to set on SMBG, in milliseconds since epoch.
     * @param onComplete  {@link CompletionListener} that will be called when the operation
     *                    finishes.
     */
    @JsonIgnore
    public void setClock(Context context,
                         Long epochMillis,
                         CompletionListener<Void> onComplete) {
        // epochMillis is milliseconds since the Unix epoch, boxed, and passed through unchecked.
        OneTouchDeviceManager.getInstance(context)
                .onWriteClockRequested(mOneTouchDevice, context, epochMillis, onComplete);
    }

}
