/*
 * Asks the pen to start transferring one stored segment and parses the reply into a
 * TriggerSegmentDataResponse. The request is a confirmed action of type MDC_ACT_SEG_TRIG_XFER,
 * addressed with the object handle and segment ID taken from a SegmentInfoResponse.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.SegmentInfoResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.TriggerSegmentDataResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ActionType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ApduType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.Choice;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ChoiceType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequestBuilder;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.EmptyResponse;

import java.io.IOException;

public class TriggerSegmentData extends AbstractReadFile<TriggerSegmentDataResponse> {

    /**
     * Holds the segment info obtained from SegmentInfo; both values written into the action come
     * from it.
     */
    private final SegmentInfoResponse segmentInfoResponse;

    public TriggerSegmentData(SegmentInfoResponse segmentInfoResponse) {
        this.segmentInfoResponse = segmentInfoResponse;
    }

    @Override
    protected ApduRequest<?> getFileRequest(PHDSession phdSession) {

        // Both values are written in two-byte big-endian form, so a handle of 5 becomes 0x00 0x05.
        // The segment ID alone also gets its own length prefix. The outer prefix wraps the whole
        // payload from its first two bytes on, so the lengths stay correct if either field
        // changes.
        ByteArray requestContents =
                ByteArray.of(0x00, 0x24)
                        .concat(new Choice(ChoiceType.roivCmipConfirmedAction, 8).toByteArray())
                        .concat(ByteArray.toBigEndian(segmentInfoResponse.getObjectHandle(), 2))
                        .concat(ActionType.MDC_ACT_SEG_TRIG_XFER.toByteArray())
                        .concat(ByteArray.toBigEndian(segmentInfoResponse.getSegmentId(), 2).withLengthPrefix())
                        .withLengthPrefix();


        NDEFFile ndefFile = new NDEFFile(ApduType.PresentationAPDU, phdSession.getNextPhdRequestCount(), requestContents);

        return ApduRequestBuilder.createUpdateBinaryRequest("SEGMENT DATA TRIGGER", EmptyResponse::new)
                .setNDEFFile(ndefFile)
                .build();
    }

    @Override
    protected TriggerSegmentDataResponse handleResponse(ByteArray bytes) {
        return new TriggerSegmentDataResponse(bytes);
    }

    /**
     * Static entry point that builds a new single-use instance for each call.
     */
    public static TriggerSegmentDataResponse doExecute(PHDSession phdSession, SegmentInfoResponse segmentInfoResponse) throws IOException, ApduException {
        return new TriggerSegmentData(segmentInfoResponse).execute(phdSession);
    }

}
