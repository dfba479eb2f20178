/*
 * Immutable snapshot of the SDK manager's state: registered pens, the pen not yet registered, the
 * latest synchronized pen, manager and NFC states, the initialized flag and the action that
 * produced the snapshot. Every field is final, and each copy or invalidate method builds a new
 * instance with one part changed and a fresh copy of the pen list. A snapshot already handed out
 * therefore stays as it was when later changes are made.
 */
package com.pelbera.digitalhealth.novopen.sdk.manager;

import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.SdkModel;
import com.pelbera.digitalhealth.novopen.sdk.nfc.NovoPenNfc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

class SdkModelImpl implements SdkModel {

    /**
     * Owned by this instance: every constructor call passes a new ArrayList, and callers only see
     * it through an unmodifiable view.
     */
    private final List<NovoPenNfc> novoPens;
    private final NovoPenNfc unregisteredNovoPen;
    private final NovoPen latestSynchronizedNovoPen;
    private final ManagerState state;
    private final boolean initialized;
    private final NfcState nfcState;
    private final Action latestAction;

    /**
     * Starting state: no pens, nothing selected, both states IDLE, not initialized and no action.
     */
    SdkModelImpl() {
        this(null, null, new ArrayList<>(), ManagerState.IDLE, false, NfcState.IDLE, null);
    }

    private SdkModelImpl(NovoPenNfc unregisteredNovoPen, NovoPen latestSynchronizedNovoPen, List<NovoPenNfc> novoPens, ManagerState state, boolean initialized, NfcState nfcState, Action latestAction) {
        this.unregisteredNovoPen = unregisteredNovoPen;
        this.latestSynchronizedNovoPen = latestSynchronizedNovoPen;
        this.novoPens = novoPens;
        this.state = state;
        this.initialized = initialized;
        this.nfcState = nfcState;
        this.latestAction = latestAction;
    }

    @Override
    public NovoPen getLatestSynchronizedNovoPen() {
        return latestSynchronizedNovoPen;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public List<NovoPen> getRegisteredNovoPens() {
        return Collections.unmodifiableList(novoPens);
    }

    @Override
    public SdkModel.ManagerState getState() {
        return state;
    }

    @Override
    public NovoPenNfc getUnregisteredNovoPen() {
        return unregisteredNovoPen;
    }

    @Override
    public NovoPen getDiscoveredNovoPen() {
        // Returns the same pen as getUnregisteredNovoPen, typed as the public NovoPen.
        return unregisteredNovoPen;
    }

    @Override
    public NovoPen getRegisteredNovoPenBySystemId(long systemId) {
        return getRegisteredNovoPenNfcBySystemId(systemId);
    }

    /**
     * Linear scan by system id; with duplicate ids the first in list order wins, and an unknown id
     * gives null.
     */
    NovoPenNfc getRegisteredNovoPenNfcBySystemId(long systemId) {
        return novoPens
                .stream()
                .filter(novoPenNfc -> (systemId == novoPenNfc.getSystemId()))
                .findFirst()
                .orElse(null);
    }

    @Override
    public NfcState getNfcState() {
        return nfcState;
    }

    @Override
    public SdkModel.Action getLatestAction() {
        return latestAction;
    }

    SdkModelImpl copyWithRegisteredNovoPenList(List<NovoPenNfc> novoPens, NovoPen newSelectedNovoPen, SdkModel.Action action) {
        // The explicit selection wins; with null, the previous latest synchronized pen is the one
        // looked for.
        NovoPen currentSelectedNovoPen = Optional.ofNullable(newSelectedNovoPen).orElse(latestSynchronizedNovoPen);
        NovoPen findNewCurrentSelectedNovoPen = null;
        // The selection is re-resolved against the new list by system id, so the model holds the
        // list's own instance. Example: selected pen id 7 and a list with ids 3 and 7 gives the
        // list's id 7 entry; a list with only id 3 gives null, clearing the selection.
        if (currentSelectedNovoPen != null) {
            findNewCurrentSelectedNovoPen = novoPens
                    .stream()
                    .filter(novoPenNfc -> novoPenNfc.getSystemId() == currentSelectedNovoPen.getSystemId())
                    .findFirst()
                    .orElse(null);
        }
        // A loaded list marks the model initialized, whatever the list size.
        return new SdkModelImpl(unregisteredNovoPen, findNewCurrentSelectedNovoPen, new ArrayList<>(novoPens), state, true, nfcState, action);
    }

    SdkModelImpl invalidateRegisteredNovoPenList(SdkModel.Action action) {
        // Drops the list and clears initialized but keeps the latest synchronized pen, which is
        // then absent from the empty list.
        return new SdkModelImpl(unregisteredNovoPen, latestSynchronizedNovoPen, new ArrayList<>(), state, false, nfcState, action);
    }

    SdkModelImpl copyWithUnregisteredNovoPen(NovoPenNfc newUnregisteredNovoPen, SdkModel.Action action) {
        return new SdkModelImpl(newUnregisteredNovoPen, latestSynchronizedNovoPen, new ArrayList<>(novoPens), state, initialized, nfcState, action);
    }

    SdkModelImpl copyWithNewState(ManagerState newState, SdkModel.Action action) {
        return new SdkModelImpl(unregisteredNovoPen, latestSynchronizedNovoPen, new ArrayList<>(novoPens), newState, initialized, nfcState, action);
    }

    SdkModelImpl copyWithNewNfcState(NfcState nfcState, SdkModel.Action action) {
        return new SdkModelImpl(unregisteredNovoPen, latestSynchronizedNovoPen, new ArrayList<>(novoPens), state, initialized, nfcState, action);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SdkModelImpl sdkModel = (SdkModelImpl) o;
        // Equality and hashCode use only the unregistered pen, the list, the manager state and the
        // initialized flag, so snapshots that differ only in selection, NFC state or action
        // compare equal.
        return initialized == sdkModel.initialized &&
                Objects.equals(unregisteredNovoPen, sdkModel.unregisteredNovoPen) &&
                Objects.equals(novoPens, sdkModel.novoPens) &&
                state == sdkModel.state;
    }

    @Override
    public int hashCode() {
        return Objects.hash(unregisteredNovoPen, novoPens, state, initialized);
    }
}
