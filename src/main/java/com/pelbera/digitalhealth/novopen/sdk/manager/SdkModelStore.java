/*
 * Serializes model changes onto the store executor: each on... method posts a task that derives a
 * new SdkModelImpl from mSdkModel, hands it to every subscription on that subscription's own
 * executor, then makes it current. New subscribers get the current model at once, plus any error
 * that arrived while nobody was subscribed. Errors reach consumers through onError rather than
 * through the model.
 */
package com.pelbera.digitalhealth.novopen.sdk.manager;

import android.util.Log;

import com.pelbera.digitalhealth.novopen.sdk.DebugExecutor;
import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.SdkError;
import com.pelbera.digitalhealth.novopen.sdk.SdkModel;
import com.pelbera.digitalhealth.novopen.sdk.SdkModelConsumer;
import com.pelbera.digitalhealth.novopen.sdk.nfc.NovoPenNfc;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

/**
 * Single holder of the current SdkModelImpl. Every change runs on the store executor, which is
 * where mSdkModel is read and written; mConsumers is a copy-on-write set, as unsubscribe removes
 * from it on the caller's thread while the store executor may be notifying.
 */
class SdkModelStore {

    private static final String TAG = "SdkModelStore";

    private final Set<Subscription> mConsumers = new CopyOnWriteArraySet<>();

    /**
     * Holds at most one error raised with no subscribers; a later one replaces it, and the next
     * subscribe delivers and clears it.
     */
    private SdkError unhandledError = null;

    private SdkModelImpl mSdkModel = new SdkModelImpl();

    static final SdkModelStore INSTANCE = new SdkModelStore();

    private SdkModelStore() {
        // Left intentionally blank
    }

    SdkModelImpl getSdkModel() {
        return mSdkModel;
    }

    void onRegisteredNovoPensLoaded(List<NovoPenNfc> novoPens, SdkModel.Action action, NovoPen newSelectedNovoPen) {
        runTask(() -> notifyChanged(mSdkModel.copyWithRegisteredNovoPenList(novoPens, newSelectedNovoPen, action)));
    }

    void onNewUnregisteredNovoPen(NovoPenNfc unregisteredNovoPen, SdkModel.Action action) {
        runTask(() -> {
            // Compared by reference, so an equal but distinct pen object still produces a new
            // model.
            if (mSdkModel.getUnregisteredNovoPen() == unregisteredNovoPen) {
                // No change to current selection
            } else {
                notifyChanged(mSdkModel.copyWithUnregisteredNovoPen(unregisteredNovoPen, action));
            }
        });
    }

    void onManagerWorking(SdkModel.Action action) {
        runTask(() -> notifyChanged(mSdkModel.copyWithNewState(SdkModel.ManagerState.WORKING, action)));
    }

    void onManagerIdle() {
        // Keeps the previous action, so returning to IDLE does not report a new action.
        runTask(() -> notifyChanged(mSdkModel.copyWithNewState(SdkModel.ManagerState.IDLE, mSdkModel.getLatestAction())));
    }

    void onNewNfcState(SdkModel.NfcState nfcState) {
        runTask(() -> {
            // Repeated NFC states are dropped, so consumers see NFC_STATE_CHANGED only on a real
            // change.
            if (mSdkModel.getNfcState() == nfcState) {
                // No change to nfc state
            } else {
                notifyChanged(mSdkModel.copyWithNewNfcState(nfcState, SdkModel.Action.NFC_STATE_CHANGED));
            }
        });
    }

    void onLoadingRegisteredNovoPensFails(Throwable cause, SdkModel.Action action) {
        runTask(() -> {
            // The emptied, uninitialized model is sent before the error, so consumers see the
            // invalid list first.
            notifyChanged(mSdkModel.invalidateRegisteredNovoPenList(action));
            notifyError(new SdkError("FAILED loading registered NovoPens",
                    cause, SdkError.Code.FAILED_LOADING_REGISTERED_NOVO_PENS));
        });
    }

    private void runTask(Runnable runnable) {
        ComponentManager.getSdkExecutor().getStoreExecutor().execute(runnable);
    }

    void subscribe(SdkModelConsumer consumer, Executor onResultExecutor) {
        runTask(() -> {
            DebugExecutor.execute(() -> Log.d(TAG, "SUBSCRIBE"));
            Subscription subscription = new Subscription(consumer, onResultExecutor);
            // Adding a consumer already present leaves the set unchanged and keeps the earlier
            // executor, though the current model below still goes through this call's executor.
            mConsumers.add(subscription);
            // Only the new subscription is sent the current model here.
            notifyChanged(mSdkModel, subscription);
            if (unhandledError != null) {
                DebugExecutor.execute(() -> Log.d(TAG, "WE have unhandled error"));
                notifyError(unhandledError, subscription);
                unhandledError = null;
            }
        });
    }

    void unsubscribe(SdkModelConsumer consumer) {
        // Runs on the caller's thread; the key's null executor is never used, because Subscription
        // equality looks only at the consumer.
        mConsumers.remove(new Subscription(consumer, null));
    }

    private void notifyChanged(SdkModelImpl model) {
        for (Subscription consumer : mConsumers) {
            notifyChanged(model, consumer);
        }
        // Set after dispatch; the posted tasks capture model itself, so this order does not change
        // what consumers receive.
        mSdkModel = model;
    }

    private void notifyChanged(SdkModel model, Subscription consumer) {
        consumer.executor.execute(() -> consumer.sdkModelConsumer.accept(model));
    }

    /**
     * Does not go through runTask, so it runs on the calling thread; within this class it is
     * called from store tasks.
     */
    void notifyError(SdkError error) {
        if (mConsumers.size() == 0) {
            DebugExecutor.execute(() -> Log.d(TAG, "No subscribers"));
            unhandledError = error;
        }
        for (Subscription consumer : mConsumers) {
            notifyError(error, consumer);
        }
    }

    private void notifyError(SdkError error, Subscription consumer) {
        consumer.executor.execute(() -> consumer.sdkModelConsumer.onError(error));
    }

    private static class Subscription {
        final SdkModelConsumer sdkModelConsumer;
        final Executor executor;

        private Subscription(SdkModelConsumer sdkModelConsumer, Executor executor) {
            this.sdkModelConsumer = sdkModelConsumer;
            this.executor = executor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Subscription that = (Subscription) o;
            // A subscription's identity is the consumer alone, which is what lets unsubscribe and
            // a repeated subscribe match by consumer.
            return Objects.equals(sdkModelConsumer, that.sdkModelConsumer);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sdkModelConsumer);
        }
    }
}
