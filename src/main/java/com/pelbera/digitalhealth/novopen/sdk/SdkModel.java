package com.pelbera.digitalhealth.novopen.sdk;

import java.util.List;

/**
 * <p>
 * A model containing information about the most recent activities of the {@link Manager} instance.
 * This model is a snapshot of the state of the <code>Manager</code> and might be instantaneously outdated.
 * <code>SdkModel</code> instances are provided to the {@link SdkModelConsumer}s
 * subscribed to the <code>Manager</code>.
 * </p>
 * <p>
 * An <code>SdkModel</code> instance provides the <code>latestAction</code> performed
 * by the underlying <code>Manager</code>.
 * The set of possible actions can be seen from the supported enumeration {@link Action}.
 * </p>
 *
 */
public interface SdkModel {

    /**
     * @return the <code>NovoPen</code> associated with the most recent scan
     */
    NovoPen getDiscoveredNovoPen();

    /**
     * A {@link NovoPen} that has not been registered in the database.
     *
     * @return the <code>NovoPen</code> associated with the most recent attempted synchronization
     */
    NovoPen getUnregisteredNovoPen();

    /**
     * @return the complete list of registeredNovoPens of all the NovoPens saved in the database
     */
    List<NovoPen> getRegisteredNovoPens();

    /**
     * @return the newest synchronized novoPen instance
     */
    NovoPen getLatestSynchronizedNovoPen();

    /**
     * Retrieves a registered <code>NovoPen</code> with a specific <code>systemId</code>.
     *
     * @param systemId systemId of the NovoPen to find
     *
     * @return the <code>NovoPen</code> associated with the systemId requested
     */
    NovoPen getRegisteredNovoPenBySystemId(long systemId);

    /**
     * Changes to this state are reported with Action NFC_STATE_CHANGED.
     */
    NfcState getNfcState();

    /**
     * Retrieves the internal state of the Manager.
     *
     * @return the current <code>ManagerState</code> state
     */
    ManagerState getState();

    /**
     * @return the most recent <code>Action</code> performed by the manager to trigger this model, e.g. <code>LOADING_REGISTERED_NOVO_PENS</code>
     *
     */
    Action getLatestAction();

    /**
     * A snapshot may be delivered before the registered pens are loaded, so check this before
     * relying on getRegisteredNovoPens.
     */
    boolean isInitialized();

    /**
     * The working state of the manager.
     */
    enum ManagerState {
        /**
         * Manager is idle: Manager is done executing an action, new actions can be initiated
         */
        IDLE,


        /**
         * Manager is working: Manager is executing an action.
         */
        WORKING
    }

    enum NfcState {
        IDLE,
        LISTENING,
        CONNECTED
    }

    enum Action {

        /**
         * Actions up to DELETING_LOCAL_STORAGE describe work in progress; the rest report
         * completed outcomes.
         */
        LOADING_REGISTERED_NOVO_PENS,
        DELETING_REGISTERED_NOVO_PEN,
        PURGING_REGISTERED_NOVOPEN,
        SAVING_NOVO_PEN,
        DELETING_LOCAL_STORAGE,

        REGISTERED_NOVO_PENS_LOADED,
        REGISTERED_NOVO_PEN_DELETED,
        REGISTERED_NOVO_PEN_CREATED,
        REGISTERED_NOVO_PEN_UPDATED,
        UNREGISTERED_NOVO_PEN_DISCOVERED,
        NOVO_PEN_DISCOVERED,
        NFC_STATE_CHANGED,
        UNREGISTERED_NOVO_PEN_DISCARDED,
        STORAGE_DELETED
    }
}
