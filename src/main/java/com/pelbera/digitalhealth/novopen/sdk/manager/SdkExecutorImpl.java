/*
 * Default SdkExecutor backed by a main-looper Handler, a single-thread scheduled executor for
 * store work, and a single-thread executor for manager actions. Manager actions run one at a time
 * in submission order, and the manager executor reports working and idle transitions to
 * SdkModelStore around them.
 */
package com.pelbera.digitalhealth.novopen.sdk.manager;

import android.os.Handler;
import android.os.Looper;

import com.pelbera.digitalhealth.novopen.sdk.SdkModel;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class SdkExecutorImpl implements SdkExecutor {

    static final SdkExecutor INSTANCE = new SdkExecutorImpl();

    private final Executor mainThreadExecutor;
    private final ExecutorService sdkStoreExecutor;
    private final ActionExecutor sdkManagerExecutor;

    private SdkExecutorImpl() {
        this.mainThreadExecutor = new MainThreadExecutor();
        this.sdkStoreExecutor = Executors.newSingleThreadScheduledExecutor();
        this.sdkManagerExecutor = new ManagerActionExecutor();
    }

    @Override
    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    @Override
    public Executor getStoreExecutor() {
        return sdkStoreExecutor;
    }

    @Override
    public ActionExecutor getManagerExecutor() {
        return sdkManagerExecutor;
    }

    private static class MainThreadExecutor implements Executor {
        private final Handler mainThreadHandler;

        private MainThreadExecutor() {
            this.mainThreadHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void execute(Runnable runnable) {
            // Null runnables are dropped rather than posted.
            if (runnable != null) {
                mainThreadHandler.post(runnable);
            }
        }
    }

    private static class ManagerActionExecutor implements ActionExecutor {
        private final ExecutorService internalExecutor;
        private final SdkModelStore sdkModelStore;
        /**
         * Tasks queued but not yet finished; guarded by this instance, which the task lambda also
         * locks because this inside a lambda is the enclosing executor.
         */
        private int pendingActions;

        private ManagerActionExecutor() {
            // One worker thread, so each action finishes before the next starts, and an action
            // queued by a running action runs after it.
            this.internalExecutor = Executors.newSingleThreadExecutor();
            this.sdkModelStore = SdkModelStore.INSTANCE;
        }

        @Override
        public void execute(SdkModel.Action action, Runnable runnable) {
            if (runnable != null) {
                // Working is reported when a task is queued, idle once no task is queued or
                // running, counting the tasks that a running task queues.
                synchronized (this) {
                    pendingActions++;
                    sdkModelStore.onManagerWorking(action);
                }
                internalExecutor.execute(() -> {
                    try {
                        runnable.run();
                    } finally {
                        // The count drops even when the task throws, so idle is still reported;
                        // e.g. A queues B: count goes 1, then 2, A ends at 1 with no idle, B ends
                        // at 0 and idle is reported.
                        synchronized (this) {
                            if (--pendingActions == 0) {
                                sdkModelStore.onManagerIdle();
                            }
                        }
                    }
                });
            }
        }
    }
}
