/*
 * Parses a PHD payload, taken from the NDEFFile base through getPhdData, into a segment data
 * response. One ByteArrayReader reads a run of header fields in fixed order, then the bytes copied
 * after them are kept raw as segmentData. All parsing happens in the constructor, so every field
 * is final and set exactly once. The getters only return those values.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.file;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArrayReader;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.Choice;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ChoiceType;

public class SegmentResponse extends NDEFFile {

    private final int invokeId;
    private final Choice choice;
    private final int objHandle;
    private final int rtc;
    private final int eventType;
    private final int eventLength;
    private final int segmentId;
    private final int segmentEventEntryIndex;
    private final int entryIndex;
    private final int segmentEventEntryCount;
    private final int entriesCount;
    private final int segmentEventStatus;
    private final int entriesLength;

    private final ByteArray segmentData;

    public SegmentResponse(final ByteArray bytes) {
        super(bytes);

        final ByteArray phdData = getPhdData();

        // skip APDU Type and Length bits, we know them
        final ByteArrayReader byteArrayReader = new ByteArrayReader(phdData, 6);
        // Each read continues where the previous one stopped, so the order of these statements is
        // the field order in the payload. Moving or dropping one line shifts every later field.
        invokeId = byteArrayReader.readUInt16();
        // Java evaluates arguments left to right, so the first read is the choice type and the
        // second is its length. An unlisted type code becomes ChoiceType.unknown, and Choice then
        // stores that constant's code 0, so the code as read is not kept.
        choice = new Choice(ChoiceType.fromCode(byteArrayReader.readUInt16()), byteArrayReader.readUInt16());
        objHandle = byteArrayReader.readUInt16();
        // rtc is the only 32-bit read in this header, and it is held in an int like the other
        // fields.
        rtc = byteArrayReader.readUInt32();
        eventType = byteArrayReader.readUInt16();

        eventLength = byteArrayReader.readUInt16();
        segmentId = byteArrayReader.readUInt16();
        segmentEventEntryIndex = byteArrayReader.readUInt16();
        entryIndex = byteArrayReader.readUInt16();

        segmentEventEntryCount = byteArrayReader.readUInt16();

        entriesCount = byteArrayReader.readUInt16();
        segmentEventStatus = byteArrayReader.readUInt16();
        entriesLength = byteArrayReader.readUInt16();

        // This copy is taken after the last header read, so it begins right after entriesLength.
        // The call takes no length, so entriesCount and entriesLength are only reported and do not
        // bound it.
        segmentData = byteArrayReader.copyOfRange();

    }

    public int getInvokeId() {
        return invokeId;
    }

    public Choice getChoice() {
        return choice;
    }

    public int getObjHandle() {
        return objHandle;
    }

    public int getRtc() {
        return rtc;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventLength() {
        return eventLength;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public int getSegmentEventEntryIndex() {
        return segmentEventEntryIndex;
    }

    public int getEntryIndex() {
        return entryIndex;
    }

    public int getSegmentEventEntryCount() {
        return segmentEventEntryCount;
    }

    public int getEntriesCount() {
        return entriesCount;
    }

    public int getSegmentEventStatus() {
        return segmentEventStatus;
    }

    public int getEntriesLength() {
        return entriesLength;
    }

    public ByteArray getSegmentData() {
        return segmentData;
    }

    @Override
    public String toString() {
        // segmentData is printed as hex, and the base class's toString is appended after the
        // closing brace.
        return "SegmentResponse{" +
                "\n invokeId=" + invokeId +
                "\n choice=" + choice +
                "\n objHandle=" + objHandle +
                "\n rtc=" + rtc +
                "\n eventType=" + eventType +
                "\n eventLength=" + eventLength +
                "\n segmentId=" + segmentId +
                "\n segmentEventEntryIndex=" + segmentEventEntryIndex +
                "\n entryIndex=" + entryIndex +
                "\n segmentEventEntryCount=" + segmentEventEntryCount +
                "\n entriesCount=" + entriesCount +
                "\n segmentEventStatus=" + segmentEventStatus +
                "\n entriesLength=" + entriesLength +
                "\n segmentData=" + segmentData.toHex() +
                "} " + super.toString();
    }
}
