package com.fenvevik.devicesync.model;

import com.fenvevik.devicesync.enumeration.OneTouchError;

/**
 * This class provides callbacks to be invoked with the result of a {@link OneTouchBaseOperation}
 * after the operation succeeds or fails.
 * @param <T> The type of the data which is returned by the onSuccess handler.
 */
public class CompletionListener<T> implements ResultCallback<T> {

    /**
     * This callback is invoked when a {@link OneTouchBaseOperation} succeeds.
     *
     * @param deviceReference reference device.
     */
    public void onSuccess(OneTouchDevice deviceReference) {
    }

    /**
     * This callback is invoked when a {@link OneTouchBaseOperation} fails.
     *
     * @param error error as a result of the operation.
     */
    public void onFailure(OneTouchError error) {
    }

    /**
     * This callback is invoked when a {@link OneTouchBaseOperation} succeeds.
     *
     * @param deviceReference reference device.
     * @param data the requested data from the device.
     */
    public void onSuccess(OneTouchDevice deviceReference, T data) {

    }

    /**
     * This callback is invoked when a {@link OneTouchBaseOperation} fails but some data
     * is still retrieved.
     *
     * @param error the error associated with the request.
     * @param deviceReference reference device.
     * @param data the requested data from the device.
     */
    public void onFailButRetrievedSomeRecords(OneTouchError error, OneTouchDevice deviceReference, T data) {

    }

}
