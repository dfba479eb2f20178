/*
 * Builds and runs the command sequence that reads blood glucose records from a meter, then returns
 * the kept records with a history size. The constructor fixes the whole command list once, and
 * createCommands hands it to the base operation. Each device response arrives in onBytesRead,
 * which parses it by command type and keeps only valid records in the shared records list.
 * buildResult then sorts those records and takes the history size from the newest anchor, or from
 * the counters when nothing was kept.
 */
package com.fenvevik.devicesync.connection;

import android.content.Context;

import com.fenvevik.devicesync.connection.GlucoseCounterOperation.Counters;
import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.protocol.command.impl.BulkGlucoseRecordCommand;
import com.fenvevik.devicesync.protocol.command.impl.EnhancedGlucoseRecordCommand;
import com.fenvevik.devicesync.protocol.command.impl.GlucoseRecordCommand;
import com.fenvevik.devicesync.protocol.command.impl.WriteRealTimeClockCommand;
import com.fenvevik.devicesync.b.StringKey;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.logging.LogManager;
import com.fenvevik.devicesync.model.BloodGlucoseRecord;
import com.fenvevik.devicesync.model.BloodGlucoseRecordResponse;
import com.fenvevik.devicesync.model.CompletionDispatcher;
import com.fenvevik.devicesync.model.OneTouchDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The read glucose record operation.
 */
public final class BloodGlucoseRecordOperation extends DeviceOperation<BloodGlucoseRecordResponse> {
    private final boolean fullRead;
    private final boolean setClock;
    private final BloodGlucoseTestType testType;
    /**
     * Null when no earlier read position is known; when set, reading resumes at the record after
     * it.
     */
    private final Integer lastIndex;
    private final Counters range;
    /**
     * Used only for Reflect meters when lastIndex is null; the value -1 means no start index was
     * given, and reading then begins at 1.
     */
    private final int startIndex;

    /**
     * Grows across every onBytesRead call of this operation and is sorted in place by buildResult.
     */
    private final List<BloodGlucoseRecord> records = new ArrayList<>();

    /**
     * Filled once by buildOperations in the constructor; createCommands returns this same array on
     * every call.
     */
    private AbstractCommand[] operations;

    public BloodGlucoseRecordOperation(Context context, CompletionDispatcher<BloodGlucoseRecordResponse> dispatcher,
            OneTouchDevice device, Counters range, Integer lastIndex, BloodGlucoseTestType testType,
            boolean setClock, boolean fullRead, int startIndex) {
        super(context, dispatcher, device);

        LogManager.getInstance().logDebug(context, StringKey.GLUCOSE_RECORDS_OPERATION_STARTED.getString());

        this.range = range;
        this.lastIndex = lastIndex;
        this.testType = testType;
        this.setClock = setClock;
        this.fullRead = fullRead;
        this.startIndex = startIndex;

        // buildOperations reads every field assigned above, so this call must stay after those
        // assignments.
        buildOperations();
    }

    // Sorts records by descending anchor
    private final Comparator<BloodGlucoseRecord> anchorComparator = new Comparator<BloodGlucoseRecord>() {
        @Override
        public int compare(BloodGlucoseRecord lhs, BloodGlucoseRecord rhs) {
            // The subtraction puts larger anchors first: lhs anchor 10 and rhs anchor 12 give 2,
            // so the record with anchor 12 sorts ahead.
            return rhs.getAnchor() - lhs.getAnchor();
        }
    };

    // filter out negative BG values
    private boolean isNegativeValue(BloodGlucoseRecord glucoseRecord) {
        return (glucoseRecord.getValue() < 0);
    }

    @Override
    void onStringRead(String value, DeviceCommand command) {}

    @Override
    void onBytesRead(byte[] data, AbstractCommand command) {
        List<BloodGlucoseRecord> record = new ArrayList<>();

        switch (command.getCommandType()) {
            case READ_ENHANCED_GLUCOSE_RECORD:
                final EnhancedGlucoseRecordCommand enhancedRecordCommand = (EnhancedGlucoseRecordCommand) command;
                record.add(enhancedRecordCommand.parseRecord(data));
                break;
            case READ_GLUCOSE_RECORD:
                final GlucoseRecordCommand glucoseRecordCommand = (GlucoseRecordCommand) command;
                record.add(glucoseRecordCommand.parseRecord(data));
                break;
            case READ_BULK_GLUCOSE_RECORD:
                final BulkGlucoseRecordCommand cmd = (BulkGlucoseRecordCommand) command;
                record.addAll(cmd.parseRecords(data));
                break;
            default:
                break;
        }

        // A bulk response can yield several records, and the single-record commands yield one, so
        // all cases share this loop.
        for (int ii = 0; ii < record.size(); ii++) {
            final BloodGlucoseRecord glucoseRecord = record.get(ii);
            // A record is kept only if it is non-null, not corrupted, not negative, and of the
            // requested test type; a null testType accepts every type.
            if (glucoseRecord != null && !glucoseRecord.isCorrupted()
                    && (testType == null || glucoseRecord.getTestType() == testType) && !isNegativeValue(glucoseRecord)) {
                records.add(glucoseRecord);
            }
        }
    }

    @Override
    AbstractCommand[] createCommands() {
        return operations;
    }

    @Override
    BloodGlucoseRecordResponse buildResult() {
        // add the current history size to the response
        int historySize = range.getTestCount();

        if (!records.isEmpty()) {
            Collections.sort(records, anchorComparator);
            // After the descending sort, element 0 holds the largest anchor, which becomes the
            // history size.
            historySize = records.get(0).getAnchor();
        }

        return new BloodGlucoseRecordResponse(records, historySize);
    }

    private void buildOperations() {
        final List<AbstractCommand> ops = new ArrayList<>();

        if (setClock) {
            ops.add(new WriteRealTimeClockCommand(Calendar.getInstance().getTimeInMillis()));
        }

        // A full read skips all index logic and queues a single enhanced-record command.
        if (fullRead) {
            ops.add(new EnhancedGlucoseRecordCommand(749));
        } else {

            if (device.getType().isReflectMeter()) {
                int index;

                // Resuming after lastIndex takes priority over startIndex, and 1 is the default.
                if (lastIndex != null) {
                    index = lastIndex + 1;

                } else if (startIndex != -1) {
                    index = startIndex;
                } else {
                    index = 1;
                }

                // Example: testCount 40 and lastIndex 5 give index 6 and remaining 35, which queue
                // bulk reads (6,17), (23,17) and (40,1). When index is already past testCount,
                // remaining is zero or less and nothing is queued.
                int remaining = range.getTestCount() - index + 1;

                // read the records in bulk, at most 17 per command
                while (remaining > 0) {
                    final int count = (remaining > 17 ? 17 : remaining);
                    ops.add(new BulkGlucoseRecordCommand(index, count));

                    index += count;
                    remaining -= count;
                }
            } else if (lastIndex != null && range.getTestCount() - lastIndex < 500
                    && range.getTestCount() > lastIndex) {
                for (int index = lastIndex + 1; index <= range.getTestCount(); index++) {
                    ops.add(new GlucoseRecordCommand(index));
                }

            } else {
                // Enhanced reads run from recordCount-1 down to 0, so they start with the highest
                // index; a recordCount of 0 queues none.
                for (int index = range.getRecordCount() - 1; index >= 0; index--) {
                    ops.add(new EnhancedGlucoseRecordCommand(index));
                }
            }
        }

        operations = ops.toArray(new AbstractCommand[ops.size()]);
    }
}
