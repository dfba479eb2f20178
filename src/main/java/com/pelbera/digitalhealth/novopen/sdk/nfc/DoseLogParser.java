/*
 * Merges pen dose records, fed in chunks, with a list of already known doses. Each chunk is cut
 * into 12-byte entries, which are compared in order with currentDoses from the start; a run of
 * consecutive matches means the known part of the log has been reached. Parsing completes on
 * enough matches, a recoverable or CRC error, segmentUsageCount entries read, or a dose log error
 * in a one-entry segment, and later chunks are then ignored. getDoseLog returns null until
 * complete, then new entries followed by currentDoses.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import android.util.Log;

import com.pelbera.digitalhealth.novopen.sdk.DebugExecutor;
import com.pelbera.digitalhealth.novopen.sdk.Dose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DoseLogParser {

    private static final String TAG = "DoseLogParser";
    private static final int DOSE_ENTRY_SIZE = 12;

    /**
     * Entries that match no known dose, in the order read.
     */
    final List<DoseEntry> newDoses = new ArrayList<>();
    /**
     * Current run of entries matching currentDoses from index 0; moved into newDoses when the run
     * breaks.
     */
    final List<DoseEntry> matches = new ArrayList<>();
    final int matchCount;
    final int segmentUsageCount;
    final List<Dose> currentDoses;
    private final Date synchronizationTime;
    private final Date dateStart;
    private boolean complete;
    private DoseEntry doseLogErrorDose;

    public DoseLogParser(Date dateStart,
                         int segmentUsageCount,
                         List<Dose> currentDoses,
                         Date synchronizationTime) {
        DebugExecutor.execute(() ->
                Log.d(TAG, String.format("DoseLogParser dateStart: %s, segmentUsageCount: %s, currentDoses: %s", dateStart, segmentUsageCount, currentDoses))
        );
        if (currentDoses == null) {
            throw new IllegalArgumentException("Current doses can not be null");
        }
        this.dateStart = dateStart;
        this.segmentUsageCount = segmentUsageCount;
        // Read-only view, so changes to the caller's list remain visible.
        this.currentDoses = Collections.unmodifiableList(currentDoses);
        this.synchronizationTime = synchronizationTime;
        // Up to five consecutive matches confirm the overlap; with no current doses this is zero
        // and nothing can match.
        this.matchCount = Math.min(5, currentDoses.size());
    }

    public DoseLogParser(Date dateStart,
                         int segmentUsageCount,
                         Date synchronizationTime) {
        this(dateStart, segmentUsageCount, new ArrayList<>(), synchronizationTime);
    }

    public boolean isComplete() {
        return complete;
    }

    public DoseLogParser withDoseEntryData(ByteArray doseEntryData) {
        if (complete) {
            return this;
        }
        // Integer division drops a trailing partial entry: 30 bytes yield two entries and the last
        // 6 bytes are ignored.
        final int countOfDoseEntries = doseEntryData.getLength() / DOSE_ENTRY_SIZE;
        ByteArrayReader byteArrayReader = new ByteArrayReader(doseEntryData);
        for (int entryIndex = 0; entryIndex < countOfDoseEntries; entryIndex++) {
            DoseEntry entry = DoseEntry.fromByteArray(dateStart, byteArrayReader.copyOfRange(DOSE_ENTRY_SIZE), synchronizationTime);
            if (segmentUsageCount == 1 && entry.isDoseLogErrorDose()) {
                doseLogErrorDose = entry;
                complete = true;
            } else if (matches(entry)) {
                matches.add(entry);
                // Example: with segmentUsageCount 3, one new dose plus two matches make three
                // entries read, so parsing stops.
                if (matches.size() == matchCount || entry.isRecoverableOrCrcError() || newDoses.size() + matches.size() == segmentUsageCount) {
                    complete = true;
                }
            } else {
                // A broken run was coincidence, so its entries count as new doses.
                newDoses.addAll(matches);
                matches.clear();
                if (entry.isRecoverableOrCrcError()) {
                    addRecoverableError(entry);
                    complete = true;
                } else {
                    newDoses.add(entry);
                    if (newDoses.size() == segmentUsageCount) {
                        complete = true;
                    }
                }
            }
            if (complete) {
                break;
            }
        }
        return this;
    }

    private void addRecoverableError(DoseEntry entry) {
        if (newDoses.isEmpty()) {
            //First element in the log
            entry.setDoseTime(new Date());
        } else {
            //Element in between log doses, subtract one second from last dose
            final DoseEntry lastDose = newDoses.get(newDoses.size() - 1);
            // With the last new dose at 5000 ms, this entry gets 4000 ms.
            entry.setDoseTime(new Date(lastDose.getDoseTime().getTime() - (1 * 1000)));
        }
        newDoses.add(entry);
    }

    private boolean matches(DoseEntry doseEntry) {
        if (currentDoses.isEmpty()) {
            return false;
        }
        // matches.size() is the position in currentDoses the next entry must equal, so entries
        // must arrive in the same order as currentDoses.
        final int currentIndex = matches.size();
        if (currentIndex < currentDoses.size()) {
            return doseEntry.matches(currentDoses.get(currentIndex));
        }
        return false;
    }

    public List<DoseEntry> getNewDoseEntries() {
        return new ArrayList<>(newDoses);
    }

    DoseEntry getDoseLogErrorDose() {
        if (!isComplete()) {
            return null;
        }
        return doseLogErrorDose;
    }

    DoseLogNfc getDoseLog() {
        if (!isComplete()) {
            return null;
        }
        ArrayList<Dose> log = new ArrayList<>(getNewDoseEntries());
        log.addAll(currentDoses);
        DebugExecutor.execute(() ->
                Log.d(TAG, "COMPLETE LOG size: " + log.size())
        );
        // The log's synchronization time is when this call runs, not synchronizationTime.
        return new DoseLogNfc(log, new Date());
    }

}
