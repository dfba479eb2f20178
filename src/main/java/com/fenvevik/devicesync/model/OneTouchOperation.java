package com.fenvevik.devicesync.model;

/**
 * Operations that can be performed on a {@link OneTouchDevice OneTouchDevice}. Instances of this
 * class are obtained through {@link OneTouchDevice#operations()}.
 */
public final class OneTouchOperation extends OneTouchBaseOperation {

    /**
     * Package-private, so instances are created only by OneTouchDevice.operations().
     */
    OneTouchOperation(OneTouchDevice device) {
        super(device);
    }
}
