package com.fenvevik.devicesync.model;

import android.content.Context;

import com.fenvevik.devicesync.analytics.enums.AnalyticsEventLabel;
import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.enumeration.UnitOfMeasure;
import com.fenvevik.devicesync.tracking.AnalyticsTracker;
import com.fenvevik.devicesync.util.AnalyticsPrefs;
import com.fenvevik.devicesync.util.EnumLabels;

/**
 * Captures the result of an operation and sends the result to a {@link CompletionListener CompletionListener}.
 * Records analytics for successful results and for errors.
 *
 * @param <T> the result type this class captures from an operation.
 */

public final class CompletionDispatcher<T> implements ResultCallback<T> {
    private final CompletionListener<T> listener;
    private Context context;

    /**
     * @param listener the {@link CompletionListener CompletionListener} to send operation results to.
     * @param context the context used for analytics.
     */
    CompletionDispatcher(CompletionListener<T> listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Only three result types are recorded: record responses, device info and integer counts. Any
     * other type sends nothing to analytics.
     */
    private void recordAnalytics(T parcelable) {
        if (parcelable instanceof BloodGlucoseRecordResponse) {
            AnalyticsTracker.getInstance(context).recordReadings(((BloodGlucoseRecordResponse) parcelable).getBloodGlucoseRecords(), AnalyticsEventLabel.BG_RECORD_INFO);
        } else if (parcelable instanceof OneTouchDeviceInfo) {
            AnalyticsTracker.getInstance(context).recordTargetRanges(((OneTouchDeviceInfo) parcelable).getBloodGlucoseTargets(), AnalyticsEventLabel.TARGET_RANGES);
            AnalyticsTracker.getInstance(context).recordEvent(AnalyticsEventLabel.FIRMWARE_VERSION, ((OneTouchDeviceInfo) parcelable).getSoftwareVersion());

            // Any unit other than MMOLL, including null, is stored as mg/dL.
            String uom;
            // A null unit of measure falls into the else branch, so no exception is thrown here.
            if (((OneTouchDeviceInfo) parcelable).getUnitOfMeasure() == UnitOfMeasure.MMOLL) {
                uom = "mmol/L";
            }
            else {
                uom = "mg/dL";
            }

            // Saves the unit of measure so later analytics can read it from preferences.
            AnalyticsPrefs.putString(context, "UNIT_OF_MEASURE", uom);
        } else if (parcelable instanceof Integer) {
            AnalyticsTracker.getInstance(context).recordTargetRange(((Integer) parcelable).intValue());
        }

    }

    /**
     * Records the error for analytics and sends it to the listener's
     * {@link CompletionListener#onFailure(OneTouchError) method}.
     *
     * @param error the error that occurred during an operation against the device.
     */
    public void reportError(OneTouchError error){
        // Logs the error before notifying the listener, so analytics still records it if the
        // listener throws.
        AnalyticsTracker.getInstance(context).recordEvent(AnalyticsEventLabel.ERROR, EnumLabels.describeError(error));
        listener.onFailure(error);
    }

    /**
     * Sends the error and any data that was already captured to the listener's
     * onFailButRetrievedSomeRecords method.
     *
     * @param error the error that occurred during an operation against the device.
     * @param device the device the operation ran against.
     * @param result the data captured before the error.
     */
    public void reportPartialFailure(OneTouchError error, OneTouchDevice device, T result) {
        // Unlike reportError, nothing is sent to analytics for a partial failure.
        listener.onFailButRetrievedSomeRecords(error, device, result);
    }

    /**
     * Notifies the listener that the operation has completed successfully.
     * Sends the related {@link OneTouchDevice} to the listener's
     * {@link CompletionListener#onSuccess(OneTouchDevice) method}.
     *
     * @param device the device the operation ran against.
     */
    public void reportSuccess(OneTouchDevice device) {
        listener.onSuccess(device);
    }

    /**
     * Notifies the listener that the operation has completed successfully.
     * Captures the result for analytics, then sends the related {@link OneTouchDevice}
     * and the result to the listener's onSuccess method.
     *
     * @param device the device the operation ran against.
     * @param parcelable the result of the successful operation.
     */
    public void reportSuccessWithData(OneTouchDevice device, T parcelable) {
        // Analytics runs before the listener, so an exception from the tracker stops the listener
        // from being called.
        recordAnalytics(parcelable);
        listener.onSuccess(device, parcelable);
    }
}
