package com.pelbera.digitalhealth.novopen.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Defines configuration parameters for selecting the relevant Novo Pens when scanning, such as
 * whether a doselog should be included or not.
 * As well as whether or not to accept scanning previously registered Novo Pens.
 * </p><p>
 * The default filter includes the dose log and accepts all Novo Pens. This default can be referenced via {@link #DEFAULT}.
 * </p>
 *
 */
public class ScanFilter {

    /**
     * Includes the dose log and accepts every pen, registered or not, with no system id
     * restriction.
     */
    public static final ScanFilter DEFAULT = new ScanFilter(true, false, null);

    /**
     * Defines if a doselog should be included or not. If false everything but the doseLog is included.
     */
    public final boolean includeDoseLog;


    /**
     * Defines if only Novo Pens that are not registered should be accepted.
     */
    public final boolean onlyUnregisteredNovoPens;
    public final List<Long> systemIds;

    public ScanFilter(boolean includeDoseLog, boolean onlyUnregisteredNovoPens, List<Long> systemIds) {
        this.includeDoseLog = includeDoseLog;
        this.onlyUnregisteredNovoPens = onlyUnregisteredNovoPens;
        // A null list becomes an empty one, so systemIds is never null; a wrapped list still
        // reflects later changes the caller makes to it.
        this.systemIds = systemIds != null ? Collections.unmodifiableList(systemIds) : Collections.unmodifiableList(new ArrayList<>());
    }

    /**
     * The unregistered-only rule wins; in that mode the systemIds list is ignored entirely.
     * Otherwise an empty list accepts every pen.
     */
    public boolean validateResult(long pairedNovoPenSystemId, boolean isRegisteredNovoPen) {
        if (onlyUnregisteredNovoPens && isRegisteredNovoPen) {
            return false;
        } else if (!onlyUnregisteredNovoPens && !systemIds.isEmpty()) {
            return systemIds.contains(pairedNovoPenSystemId);
        } else {
            return true;
        }
    }

    /**
     * Passing null or an empty list accepts every pen, because an empty list disables the id
     * check.
     */
    public static ScanFilter withRegisteredNovoPensAndDoseLog(List<Long> systemIds) {
        return new ScanFilter(true, false, systemIds);
    }

    public static ScanFilter withOnlyUnregisteredNovoPensAndDoseLog() {
        return new ScanFilter(true, true, null);
    }

    public static ScanFilter withOnlyUnregisteredNovoPensAndNoDoseLog() {
        return new ScanFilter(false, true, null);
    }

    @Override
    public String toString() {
        return "ScanFilter{" + "\n"
                + " includeDoseLog=" + includeDoseLog + "\n"
                + " onlyUnregisteredNovoPens=" + onlyUnregisteredNovoPens + "\n"
                + " systemIds=" + systemIds
                + "}";
    }

}
