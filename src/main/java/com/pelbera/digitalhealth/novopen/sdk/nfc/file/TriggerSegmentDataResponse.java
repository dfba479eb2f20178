/*
 * Parses the PHD payload of a reply to a segment transfer trigger into its header fields. The
 * fields are read in fixed order with one ByteArrayReader that starts past the APDU type and
 * length. The raw response code is kept and also mapped to a Status. Callers can branch on the
 * enum and still see a code that maps to no constant.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.file;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArrayReader;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ActionType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.Choice;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ChoiceType;

public class TriggerSegmentDataResponse extends NDEFFile {
    private final int invokeId;

    private final Choice choice;
    private final int objectHandle;
    private final ActionType actionType;
    private final int actionInfoArgsLength;
    private final int segmentId;
    private final int responseCode;
    private final Status status;

    /**
     * Result of the trigger, mapped from responseCode. UNKNOWN catches every code not listed: for
     * example, 5 gives UNKNOWN while getResponseCode still returns 5.
     */
    public enum Status {
        SUCCESS(0),
        SEGMENT_NOT_FOUND(1),
        NO_ACCESS(2),
        SEGMENT_EMPTY(3),
        UNKNOWN_ERROR(9),
        UNKNOWN(-1);

        final private int code;

        Status(int code) {
            this.code = code;
        }

        /**
         * Scans the constants in declaration order. Because the method is private, only this class
         * maps codes to Status.
         */
        private static Status fromCode(int code) {
            for (Status status : Status.values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    public Status getStatus() {
        return status;
    }

    public int getInvokeId() {
        return invokeId;
    }

    public Choice getChoice() {
        return choice;
    }

    public int getObjectHandle() {
        return objectHandle;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public int getActionInfoArgsLength() {
        return actionInfoArgsLength;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public TriggerSegmentDataResponse(final ByteArray bytes) {
        super(bytes);

        final ByteArrayReader byteArrayReader = new ByteArrayReader(getPhdData(), 6);

        // skip APDU Type and APDU length
        invokeId = byteArrayReader.readUInt16();
        // Arguments are evaluated left to right, so the first read is the choice type and the
        // second is its length. An unlisted type is stored as code 0.
        choice = new Choice(ChoiceType.fromCode(byteArrayReader.readUInt16()), byteArrayReader.readUInt16());

        objectHandle = byteArrayReader.readUInt16();
        // An action code that ActionType does not list becomes ActionType.UNKNOWN, and the raw
        // value is not kept.
        actionType = ActionType.fromCode(byteArrayReader.readUInt16());
        actionInfoArgsLength = byteArrayReader.readUInt16();
        segmentId = byteArrayReader.readUInt16();
        // This is the last field read. For example, 0 yields SUCCESS and 3 yields SEGMENT_EMPTY.
        responseCode = byteArrayReader.readUInt16();
        status = Status.fromCode(responseCode);
    }

    @Override
    public String toString() {
        return "TriggerSegmentDataResponse{" + "\n" +
                "invokeId=" + invokeId +
                "\n choice=" + choice +
                "\n objectHandle=" + objectHandle +
                "\n actionType=" + actionType +
                "\n actionInfoArgsLength=" + actionInfoArgsLength +
                "\n segmentId=" + segmentId +
                "\n responseCode=" + responseCode +
                "\n status=" + status +
                "} " + super.toString();
    }
}
