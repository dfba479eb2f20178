/*
 * Holds a dose log as a list plus the time it was last synchronized. The parser builds it with
 * newly read doses ahead of earlier ones, and the first element's synchronized date is taken as
 * the latest synchronization. The log can be serialized back to concatenated 12-byte records and
 * cut to a maximum size.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import com.pelbera.digitalhealth.novopen.sdk.Dose;
import com.pelbera.digitalhealth.novopen.sdk.DoseLog;
import com.pelbera.digitalhealth.novopen.sdk.DoseLogSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class DoseLogNfc implements DoseLog {

    public static final long serialVersionUID = 2L;
    private final Date lastDoseLogSynchronization;
    private final ArrayList<Dose> internalList;

    public DoseLogNfc(final ArrayList<Dose> internalList, final Date lastDoseLogSynchronization) {
        this.lastDoseLogSynchronization = lastDoseLogSynchronization;
        this.internalList = internalList;
    }

    @Override
    public List<Dose> getDoses() {
        // Read-only view; changes to the wrapped list still show through.
        return Collections.unmodifiableList(internalList);
    }

    @Override
    public int getSize() {
        return internalList.size();
    }

    @Override
    public Date getLastDoseLogSynchronization() {
        return lastDoseLogSynchronization;
    }

    @Override
    public List<Dose> getLastSynchronizedDoses() {
        if (internalList == null || internalList.isEmpty()) {
            return Collections.unmodifiableList(new ArrayList<Dose>());
        }
        // Doses are selected by equality with the first dose's date; if that date is null the
        // result is empty, because null dates are filtered out.
        final Date lastSyncDate = internalList.get(0).getSynchronizedDate();
        return internalList.stream().filter(dose -> dose.getSynchronizedDate() != null && dose.getSynchronizedDate().equals(lastSyncDate)).collect(Collectors.toList());
    }

    ByteArray toByteArray() {
        // Every dose must be a DoseEntry or the cast throws; an empty log reduces to an empty
        // ByteArray.
        return internalList.stream().map(dose -> ((DoseEntry) dose).toByteArray()).reduce(ByteArray.of(), ByteArray::concat);
    }

    DoseLogNfc withDoseLogSize(DoseLogSize size) {
        // Keeps the first size entries, so a log of 8 cut to 5 keeps indices 0 to 4; a log already
        // within size is returned unchanged.
        if (internalList != null && internalList.size() > size.getSize()) {
            final ArrayList<Dose> updatedInternalList = new ArrayList<>(internalList.subList(0, size.getSize()));
            return new DoseLogNfc(updatedInternalList, this.lastDoseLogSynchronization);
        }
        return this;
    }

    @Override
    public String toString() {
        return "DoseLogNfc{" +
                "internalList=" + internalList +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DoseLogNfc that = (DoseLogNfc) o;
        return Objects.equals(internalList, that.internalList)
                && Objects.equals(lastDoseLogSynchronization, that.lastDoseLogSynchronization);
    }

    @Override
    public int hashCode() {
        return Objects.hash(internalList, lastDoseLogSynchronization);
    }

}
