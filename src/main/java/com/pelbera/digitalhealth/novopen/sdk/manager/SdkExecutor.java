/*
 * Supplies the SDK's executors: main-thread delivery, store work, and manager actions tagged with
 * the action they carry out.
 */
package com.pelbera.digitalhealth.novopen.sdk.manager;

import com.pelbera.digitalhealth.novopen.sdk.SdkModel;

import java.util.concurrent.Executor;

public interface SdkExecutor {
    Executor getMainThreadExecutor();

    Executor getStoreExecutor();

    ActionExecutor getManagerExecutor();

    interface ActionExecutor {
        void execute(SdkModel.Action action, Runnable runnable);
    }
}
