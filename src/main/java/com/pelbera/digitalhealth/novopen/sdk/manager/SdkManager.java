/*
 * Implements the public Manager API: it reads NovoPens over NFC, keeps registered pens in file
 * storage and publishes results, errors and NFC state changes through SdkModelStore. Storage work
 * (save, delete, load) is queued on the single-thread manager executor, and each successful write
 * queues a reload of the registered list so the model follows storage. NFC reads run on the
 * caller's thread, usually the reader-mode callback installed by startNfcScan. Deleting, purging,
 * saving and reading a pen first require an initialized model and otherwise report
 * REGISTERED_NOVO_PENS_NOT_LOADED instead of acting.
 */
package com.pelbera.digitalhealth.novopen.sdk.manager;

import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.ALREADY_REGISTERED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.DELETING_NOVO_PEN_FAILED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.FAILED_DELETING_STORAGE;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.FILTER_DOES_NOT_MATCH;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.INVALID_APP_SELECT_NDEF_RESPONSE;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.REGISTERED_NOVO_PENS_NOT_LOADED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.SAVING_NOVO_PEN_FAILED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.TAG_LOST;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.UNKNOWN;
import static com.pelbera.digitalhealth.novopen.sdk.SdkError.Code.UNKNOWN_SYSTEM_ID;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.DELETING_LOCAL_STORAGE;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.DELETING_REGISTERED_NOVO_PEN;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.LOADING_REGISTERED_NOVO_PENS;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.NOVO_PEN_DISCOVERED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.PURGING_REGISTERED_NOVOPEN;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PENS_LOADED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PEN_CREATED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PEN_DELETED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.REGISTERED_NOVO_PEN_UPDATED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.SAVING_NOVO_PEN;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.STORAGE_DELETED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action.UNREGISTERED_NOVO_PEN_DISCARDED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.NfcState.CONNECTED;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.NfcState.IDLE;
import static com.pelbera.digitalhealth.novopen.sdk.SdkModel.NfcState.LISTENING;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.util.Log;

import com.pelbera.digitalhealth.novopen.sdk.DebugExecutor;
import com.pelbera.digitalhealth.novopen.sdk.DoseLogSize;
import com.pelbera.digitalhealth.novopen.sdk.Manager;
import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.ScanFilter;
import com.pelbera.digitalhealth.novopen.sdk.SdkError;
import com.pelbera.digitalhealth.novopen.sdk.SdkModel;
import com.pelbera.digitalhealth.novopen.sdk.SdkModel.Action;
import com.pelbera.digitalhealth.novopen.sdk.SdkModelConsumer;
import com.pelbera.digitalhealth.novopen.sdk.TimeNowProvider;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.NovoPenNfc;
import com.pelbera.digitalhealth.novopen.sdk.nfc.NovoPenSession;
import com.pelbera.digitalhealth.novopen.sdk.nfc.NovoPenSessionCallback;

import java.io.IOException;
import java.util.List;

class SdkManager implements Manager {
    private static final String TAG = SdkManager.class.getSimpleName();

    private final SdkModelStore sdkModelStore;
    private final StoreManagerFile<NovoPen> storeManager;

    /**
     * Default wiring to the shared store and file storage; ComponentManager must be initialized
     * first because the other constructor queues a load on its executor.
     */
    SdkManager() {
        this(SdkModelStore.INSTANCE, StoreManagerFile.instance);
    }

    SdkManager(SdkModelStore sdkModelStore, StoreManagerFile<NovoPen> storeManager) {
        this.sdkModelStore = sdkModelStore;
        this.storeManager = storeManager;

        // Queues the first load of registered pens; the constructor returns before that load runs.
        loadRegisteredNovoPens(REGISTERED_NOVO_PENS_LOADED, null);
    }

    private boolean notInitialized() {
        SdkModel sdkModel = sdkModelStore.getSdkModel();
        return !sdkModel.isInitialized();
    }

    @Override
    public void discardUnregisteredNovoPen() {
        // Passing null clears the held unregistered pen and tags the change with
        // UNREGISTERED_NOVO_PEN_DISCARDED.
        sdkModelStore.onNewUnregisteredNovoPen(null, UNREGISTERED_NOVO_PEN_DISCARDED);
    }

    @Override
    public void deleteRegisteredNovoPen(long systemId) {
        // Refuses to touch storage until the registered list has been loaded; the error goes to
        // subscribers instead of being thrown.
        if (notInitialized()) {
            DebugExecutor.execute(() -> Log.d(TAG, "Sdk not initialized"));
            sdkModelStore.notifyError(new SdkError(
                    "Registered NovoPens not loaded. Try calling reloadRegisteredNovoPens"
                    , REGISTERED_NOVO_PENS_NOT_LOADED));
            return;
        }

        ComponentManager.getSdkExecutor().getManagerExecutor().execute(DELETING_REGISTERED_NOVO_PEN, () -> {
            try {
                storeManager.deleteRegisteredDevice(systemId);
                // Queued from inside the running delete, so the reload runs right after it on the
                // same thread and the executor stays working until the reload ends.
                loadRegisteredNovoPens(REGISTERED_NOVO_PEN_DELETED, null);
            } catch (StoreException e) {
                DebugExecutor.execute(() -> Log.e(TAG, "Error deleting NovoPen", e));
                sdkModelStore.notifyError(new SdkError("FAILED deleting registered NovoPens", e, DELETING_NOVO_PEN_FAILED));
            }
        });
    }

    @Override
    public void purgeRegisteredNovoPen(long systemId, DoseLogSize doseLogSize) {
        if (notInitialized()) {
            DebugExecutor.execute(() -> Log.d(TAG, "Sdk not initialized"));
            sdkModelStore.notifyError(new SdkError(
                    "Registered NovoPens not loaded. Try calling reloadRegisteredNovoPens"
                    , REGISTERED_NOVO_PENS_NOT_LOADED));
            return;
        }

        // Looked up synchronously in the current model, so a pen saved but not yet reloaded is not
        // found here.
        NovoPenNfc registeredNovoPen = sdkModelStore.getSdkModel().getRegisteredNovoPenNfcBySystemId(systemId);
        if (registeredNovoPen == null) {
            sdkModelStore.notifyError(new SdkError(
                    "Not possible to find any registered NovoPen with systemId: " + systemId
                    , UNKNOWN_SYSTEM_ID));
            return;
        }

        NovoPenNfc modifiedNovoPen = registeredNovoPen.withDoseLogSize(doseLogSize);
        // The pen with the requested dose log size is saved, then the list reloads under
        // PURGING_REGISTERED_NOVOPEN.
        saveNovoPen(modifiedNovoPen, () -> loadRegisteredNovoPens(PURGING_REGISTERED_NOVOPEN, null));
    }

    @Override
    public void synchronize(Tag tag, String requestedHrid) {
        synchronize(tag, requestedHrid, System.currentTimeMillis());
    }

    @Override
    public void synchronize(Tag tag, String requestedHrid, long timeNowMillis) {
        // Checked up front because the validator calls requestedHrid.equals and would otherwise
        // fail only once a pen is read.
        if (requestedHrid == null) {
            throw new IllegalArgumentException("HRID can not be null");
        }

        // Matches the serial number of the pen read from the tag against the HRID; a null pen
        // never matches.
        synchronize(tag, true, (NovoPen novoPen) -> (novoPen != null) && requestedHrid.equals(novoPen.getSerialNumber()), timeNowMillis);
    }

    @Override
    public void synchronize(Tag tag, Long systemId) {
        synchronize(tag, systemId, System.currentTimeMillis());
    }

    @Override
    public void synchronize(Tag tag, Long requestedSystemId, long timeNowMillis) {
        if (requestedSystemId == null) {
            throw new IllegalArgumentException("systemId can not be null");
        }
        synchronize(tag, true, (NovoPen novoPen) -> (novoPen != null) && requestedSystemId == novoPen.getSystemId(), timeNowMillis);
    }

    @Override
    public void synchronize(Tag tag, List<Long> requestedSystemIds) {
        synchronize(tag, requestedSystemIds, System.currentTimeMillis());
    }

    @Override
    public void synchronize(Tag tag, List<Long> requestedSystemIds, long timeNowMillis) {
        if (requestedSystemIds == null) {
            throw new IllegalArgumentException("systemIds can not be null");
        }

        // Accepts a pen whose system id is in the list; an empty list rejects every pen with
        // FILTER_DOES_NOT_MATCH.
        synchronize(tag, true, (NovoPen novoPen) -> (novoPen != null) && requestedSystemIds.contains(novoPen.getSystemId()), timeNowMillis);
    }

    private void synchronize(Tag tag, boolean downloadDoseLog, NovoPenValidator validateNovoPen, long timeNowMillis) {
        // Built from the caller's time before the initialization check and shared by association
        // and dose log download.
        TimeNowProvider timeNowProvider = new TimeNowProviderImpl(timeNowMillis);

        if (notInitialized()) {
            DebugExecutor.execute(() -> Log.d(TAG, "Sdk not initialized"));
            sdkModelStore.notifyError(new SdkError(
                    "Registered NovoPens not loaded. Try calling reloadRegisteredNovoPens"
                    , REGISTERED_NOVO_PENS_NOT_LOADED));
            return;
        }

        // Handed to the session, which uses it to publish CONNECTED; the finally block later
        // returns the state to LISTENING.
        NovoPenSessionCallback sessionCallback = () -> sdkModelStore.onNewNfcState(CONNECTED);

        IsoDep isoDep = ComponentManager.getIsoDepFromTag(tag);

        // A tag without IsoDep support is ignored: no error, no state change, nothing to close.
        if (isoDep != null) {
            NovoPenSession novopenSession = ComponentManager.createNovoPenSession(isoDep);
            try {
                long start = System.currentTimeMillis();
                novopenSession.connect();
                // The pen's identity is read before the validator runs, so the filter is checked
                // on a pen already talked to.
                NovoPenNfc novoPen = novopenSession.associate(timeNowProvider, sessionCallback);
                logNovoPen(novoPen);

                // Null when the pen is not registered; passed to getDoseLog as it is.
                NovoPen registeredNovoPen = sdkModelStore.getSdkModel().getRegisteredNovoPenBySystemId(novoPen.getSystemId());

                // Example: synchronize by HRID with a pen whose serial differs reports
                // FILTER_DOES_NOT_MATCH and downloads nothing.
                if (!validateNovoPen.validate(novoPen)) {
                    sdkModelStore.notifyError(new SdkError("Novo Pen found but is not included in the filter", FILTER_DOES_NOT_MATCH));
                } else if (downloadDoseLog) {
                    NovoPenNfc fullNovoPen = novopenSession.getDoseLog(registeredNovoPen, timeNowProvider, sessionCallback);
                    logNovoPen(fullNovoPen);

                    long end = System.currentTimeMillis();
                    DebugExecutor.execute(() -> Log.d(TAG, "Download time: " + (end - start)));
                    // The reload carries the downloaded pen, so subscribers get it with
                    // REGISTERED_NOVO_PEN_UPDATED once storage is refreshed.
                    saveNovoPen(fullNovoPen, () -> loadRegisteredNovoPens(REGISTERED_NOVO_PEN_UPDATED, fullNovoPen));
                } else {
                    // Reached only without dose log download: the pen is offered as unregistered,
                    // even when it is already registered.
                    sdkModelStore.onNewUnregisteredNovoPen(novoPen, NOVO_PEN_DISCOVERED);
                }
            } catch (TagLostException e) {
                // TagLostException is an IOException, so catching it before the generic handler is
                // what makes tag loss report TAG_LOST.
                sdkModelStore.notifyError(new SdkError("TAG lost try again", TAG_LOST));
            } catch (SdkError e) {
                // Errors with INVALID_APP_SELECT_NDEF_RESPONSE are dropped without notifying
                // subscribers; any other SdkError is passed on as thrown.
                if (e.getCode() != INVALID_APP_SELECT_NDEF_RESPONSE) {
                    sdkModelStore.notifyError(e);
                }
            } catch (ApduException e) {
                sdkModelStore.notifyError(new SdkError("APDU exception", e));
            } catch (Exception e) {
                DebugExecutor.execute(() -> Log.e(TAG, "Unexpected NCF error", e));
                sdkModelStore.notifyError(new SdkError("Unknown error", e, UNKNOWN));
            } finally {
                try {
                    // Runs on every path, so the session is closed even after a failure; a close
                    // failure is only logged.
                    novopenSession.close();
                } catch (IOException e) {
                    DebugExecutor.execute(() -> Log.e(TAG, "Error closing connection", e));
                }
                // Back to LISTENING after each read, also when reached through
                // getNovoPenDeviceInformation with no scan running.
                sdkModelStore.onNewNfcState(LISTENING);
            }
        }
    }

    @Override
    public void getNovoPenDeviceInformation(Tag tag) {
        getNovoPenDeviceInformation(tag, System.currentTimeMillis());
    }

    @Override
    public void getNovoPenDeviceInformation(Tag tag, long timeNowMillis) {
        // no dose log download
        synchronize(tag, false, (NovoPen novoPen) -> true, timeNowMillis);
    }

    @Override
    public void saveUnregisteredNovoPen() {
        if (notInitialized()) {
            DebugExecutor.execute(() -> Log.d(TAG, "Sdk not initialized"));
            sdkModelStore.notifyError(new SdkError(
                    "Registered NovoPens not loaded. Try calling reloadRegisteredNovoPens"
                    , REGISTERED_NOVO_PENS_NOT_LOADED));

            return;
        }

        NovoPenNfc unregisteredNovoPen = sdkModelStore.getSdkModel().getUnregisteredNovoPen();
        // With no unregistered pen held, nothing is saved and nothing is reported.
        if (unregisteredNovoPen != null) {
            // Check if already registered
            NovoPen existingNovoPen = sdkModelStore.getSdkModel().getRegisteredNovoPenBySystemId(unregisteredNovoPen.getSystemId());
            // A pen whose system id is already in the model is rejected with ALREADY_REGISTERED.
            if (existingNovoPen != null) {
                sdkModelStore.notifyError(new SdkError("Unregistered device already registered", ALREADY_REGISTERED));
                return;
            }
            saveNovoPen(unregisteredNovoPen, () -> {
                // Runs on the manager thread after the save succeeds; the held pen is cleared
                // before the reload is queued.
                discardUnregisteredNovoPen();
                loadRegisteredNovoPens(REGISTERED_NOVO_PEN_CREATED, null);
            });
        }
    }

    private void saveNovoPen(NovoPenNfc novoPen, Runnable onSave) {
        // onSave runs only after a successful save, inside the same queued action, so any reload
        // it queues follows the save; a StoreException reports SAVING_NOVO_PEN_FAILED and skips
        // onSave.
        ComponentManager.getSdkExecutor().getManagerExecutor().execute(SAVING_NOVO_PEN, () -> {
            try {
                storeManager.save(novoPen);
                onSave.run();
            } catch (StoreException e) {
                DebugExecutor.execute(() -> Log.e(TAG, "Error saving NovoPen", e));
                sdkModelStore.notifyError(new SdkError("FAILED saving NovoPen", e, SAVING_NOVO_PEN_FAILED));
            }
        });
    }

    @Override
    public void startNfcScan(Activity activity, ScanFilter filter) {
        // Null extras, and the current clock as scan time.
        startNfcScan(activity, filter, null);
    }

    @Override
    public void startNfcScan(Activity activity, ScanFilter filter, long timeNowMillis) {
        startNfcScan(activity, filter, null, timeNowMillis);
    }

    @Override
    public void startNfcScan(Activity activity, ScanFilter filter, Bundle extras) {
        startNfcScan(activity, filter, extras, System.currentTimeMillis());
    }

    @Override
    public void startNfcScan(Activity activity, ScanFilter filter, Bundle extras, long timeNowMillis) {
        NfcAdapter nfc = ComponentManager.getNfcAdapter();
        // A null adapter leaves the scan unstarted and the NFC state unchanged.
        if (nfc != null) {
            // Moves the given time on with the scan, so each read gets the time of its tap.
            TimeNowProvider scanTimeProvider = new TimeNowProviderImpl(timeNowMillis);
            // Each tapped tag is read synchronously in the reader callback; filter.includeDoseLog
            // chooses between dose log download and unregistered discovery.
            NfcAdapter.ReaderCallback callback = (tag) -> synchronize(tag, filter.includeDoseLog, (NovoPen novoPen) -> {
                        SdkModel sdkModel = sdkModelStore.getSdkModel();
                        // Registered status is read from the model at tap time, so the filter can
                        // accept or reject pens by whether they are already stored.
                        boolean alreadyRegistered = sdkModel.getRegisteredNovoPenBySystemId(novoPen.getSystemId()) != null;
                        return filter.validateResult(novoPen.getSystemId(), alreadyRegistered);
                    }
                    , scanTimeProvider.getCurrentUtcMillis());

            DebugExecutor.execute(() -> Log.d(TAG, "Enable NFC Reader"));
            // Reader mode limited to NFC-A with the NDEF check skipped, so tags reach the callback
            // without the platform reading NDEF first.
            nfc.enableReaderMode(activity,
                    callback,
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                    extras);

            sdkModelStore.onNewNfcState(LISTENING);
        }
    }

    @Override
    public void stopNfcScan(Activity activity) {
        NfcAdapter nfc = ComponentManager.getNfcAdapter();
        if (nfc != null) {
            DebugExecutor.execute(() -> Log.d(TAG, "Disable NFC Reader"));

            nfc.disableReaderMode(activity);
            // IDLE after disabling, unlike a finished read, which returns to LISTENING.
            sdkModelStore.onNewNfcState(IDLE);
        }
    }

    private void logNovoPen(NovoPen novoPen) {
        DebugExecutor.execute(() -> Log.d(TAG, "NovoPen: " + novoPen));
    }

    @Override
    public void subscribe(SdkModelConsumer subscriber) {
        // Subscribers are called through the main-thread executor, so updates reach them on the
        // main looper.
        sdkModelStore.subscribe(subscriber, ComponentManager.getSdkExecutor().getMainThreadExecutor());
    }

    @Override
    public void unsubscribe(SdkModelConsumer subscriber) {
        sdkModelStore.unsubscribe(subscriber);
    }

    @Override
    public void reloadRegisteredNovoPens() {
        loadRegisteredNovoPens(REGISTERED_NOVO_PENS_LOADED, null);
    }

    /**
     * novoPen is the pen handed on with doneActionSuccess, or null; on failure the store gets the
     * exception together with doneActionSuccess.
     */
    private void loadRegisteredNovoPens(Action doneActionSuccess, NovoPen novoPen) {

        ComponentManager.getSdkExecutor().getManagerExecutor().execute(LOADING_REGISTERED_NOVO_PENS, () -> {
            try {
                List<NovoPenNfc> novoPenNfcs = storeManager.getRegisteredDevices();
                sdkModelStore.onRegisteredNovoPensLoaded(novoPenNfcs, doneActionSuccess, novoPen);
            } catch (StoreException e) {
                DebugExecutor.execute(() -> Log.e(TAG, "Error loading NovoPens", e));
                sdkModelStore.onLoadingRegisteredNovoPensFails(e, doneActionSuccess);
            }
        });
    }

    @Override
    public void deleteAll() {
        // Clears all stored pens, then queues a reload so the model follows the cleared storage,
        // tagged STORAGE_DELETED.
        ComponentManager.getSdkExecutor().getManagerExecutor().execute(DELETING_LOCAL_STORAGE, () -> {
            try {
                storeManager.deleteAll();
                loadRegisteredNovoPens(STORAGE_DELETED, null);
            } catch (StoreException e) {
                DebugExecutor.execute(() -> Log.e(TAG, "Error deleting storage", e));
                sdkModelStore.notifyError(new SdkError("FATAL error. If it continuous then reinstall might be the only solution.", e, FAILED_DELETING_STORAGE));
            }
        });
    }

    /**
     * Decides whether a pen read from a tag is accepted before its dose log is fetched or it is
     * offered as unregistered.
     */
    private interface NovoPenValidator {
        boolean validate(NovoPen novoPen);
    }
}
