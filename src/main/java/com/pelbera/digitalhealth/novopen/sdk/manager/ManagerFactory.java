/*
 * Lazily builds the single Manager with double-checked locking on a volatile field, so only the
 * first caller initializes ComponentManager and creates SdkManager; later calls return the same
 * instance and ignore their context.
 */
package com.pelbera.digitalhealth.novopen.sdk.manager;

import android.content.Context;

import com.pelbera.digitalhealth.novopen.sdk.Manager;

public class ManagerFactory {

    private static volatile Manager instance;

    public static Manager getManager(Context context) {
        if (instance == null) {
            synchronized (ManagerFactory.class) {
                if (instance == null) {
                    if (context == null) {
                        throw new IllegalArgumentException("Context can not be null");
                    }

                    // Must come before SdkManager creation, whose constructor queues work on the
                    // executor from ComponentManager; throws if ComponentManager was already
                    // initialized.
                    ComponentManager.init(context);
                    instance = new SdkManager();
                }
            }
        }
        return instance;
    }
}
