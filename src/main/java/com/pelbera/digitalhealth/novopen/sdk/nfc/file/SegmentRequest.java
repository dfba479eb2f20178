/*
 * Builds the bytes of a reply to a segment data response, taking the invoke id, handle, segment
 * id, entry index and count from the SegmentResponse. The caller supplies the entry position flag
 * and the manager status. confirm and abort fix the status to MANAGER_CONFIRM or MANAGER_ABORT.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.file;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ChoiceType;

public class SegmentRequest {
    public static final int IN_PROGRESS_ENTRY = 0x00;
    public static final int FIRST_ENTRY = 0x80;
    public static final int LAST_ENTRY = 0x40;
    /**
     * Shares the value 0x80 with FIRST_ENTRY, but the two fill different bytes:
     * whichEntryIndexType and managerStatus are the last two bytes of the segment block.
     */
    public static final int MANAGER_CONFIRM = 0x80;
    public static final int MANAGER_ABORT = 0x08;

    private final int entryIndex;
    private final int objectHandle;
    private final int invokeId;
    private final int entriesCount;
    private final int segmentId;
    private final int whichEntryIndexType;
    private final int managerStatus;

    public SegmentRequest(SegmentResponse response, int whichEntryIndexType, int managerStatus) {
        this.entryIndex = response.getEntryIndex();
        this.objectHandle = response.getObjHandle();
        this.invokeId = response.getInvokeId();
        this.entriesCount = response.getEntriesCount();
        this.segmentId = response.getSegmentId();
        this.whichEntryIndexType = whichEntryIndexType;
        this.managerStatus = managerStatus;
    }

    public ByteArray toByteArray() {
        // Three length prefixes nest. The innermost wraps the segment block of six two-byte pieces
        // (twelve bytes). The middle one wraps the handle, the fixed bytes and that block. The
        // outermost wraps the whole message, including the invoke id and the choice type.
        return ByteArray.toBigEndian(invokeId, 2)
                .concat(ChoiceType.rorsCmipConfirmedEventReport.toByteArray())
                .concat(ByteArray.toBigEndian(objectHandle, 2)
                        .concat(0xFF, 0xFF, 0xFF, 0xFF)
                        .concat(0x0D, 0x21)
                        .concat(ByteArray.toBigEndian(segmentId, 2)
                                .concat(0x00, 0x00)
                                .concat(ByteArray.toBigEndian(entryIndex, 2))
                                .concat(0x00, 0x00)
                                .concat(ByteArray.toBigEndian(entriesCount, 2))
                                .concat(whichEntryIndexType, managerStatus)
                                .withLengthPrefix()
                        ).withLengthPrefix()
                ).withLengthPrefix();

    }

    public static SegmentRequest confirm(SegmentResponse response, int whichEntryIndexType) {
        return new SegmentRequest(response, whichEntryIndexType, MANAGER_CONFIRM);
    }

    public static SegmentRequest abort(SegmentResponse response, int whichEntryIndexType) {
        return new SegmentRequest(response, whichEntryIndexType, MANAGER_ABORT);
    }
}
