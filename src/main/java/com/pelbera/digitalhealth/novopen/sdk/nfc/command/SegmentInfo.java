/*
 * Asks the pen for information on its stored segments with a confirmed action of type
 * MDC_ACT_SEG_GET_INFO, then parses the reply into a SegmentInfoResponse. TriggerSegmentData takes
 * that response as its input. A single shared instance serves every call.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.SegmentInfoResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ActionType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ApduType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.Choice;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ChoiceType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequestBuilder;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.EmptyResponse;

import java.io.IOException;

public class SegmentInfo extends AbstractReadFile<SegmentInfoResponse> {

    private static final SegmentInfo INSTANCE = new SegmentInfo();

    private SegmentInfo() {
    }

    @Override
    protected ApduRequest<EmptyResponse> getFileRequest(PHDSession phdSession) {

        // Three nested length prefixes are built from the inside out. The innermost wraps
        // ByteArray.of(0, 0), the middle one wraps that together with ByteArray.of(0, 1), and the
        // outer one wraps the whole payload, including its first two bytes. Each prefix is
        // computed from the bytes it wraps, so changing an inner field updates every enclosing
        // length automatically.
        ByteArray requestContents =
                ByteArray.of(0x00, 0x14)
                        .concat(new Choice(ChoiceType.roivCmipConfirmedAction, 0x0C).toByteArray())
                        .concat(ByteArray.of(1, 0))
                        .concat(ActionType.MDC_ACT_SEG_GET_INFO.toByteArray())
                        .concat(ByteArray.of(0, 1)
                                .concat(ByteArray.of(0, 0)
                                        .withLengthPrefix())
                                .withLengthPrefix())
                        .withLengthPrefix();


        NDEFFile ndefFile = new NDEFFile(ApduType.PresentationAPDU, phdSession.getNextPhdRequestCount(), requestContents);

        return ApduRequestBuilder.createUpdateBinaryRequest("SEGMENT INFO", EmptyResponse::new)
                .setNDEFFile(ndefFile)
                .build();
    }

    @Override
    protected SegmentInfoResponse handleResponse(ByteArray bytes) {
        return new SegmentInfoResponse(bytes);
    }


    /**
     * Entry point: it uses the shared instance, so calls differ only in the session passed in.
     */
    public static SegmentInfoResponse doExecute(PHDSession phdSession) throws IOException, ApduException {
        return INSTANCE.execute(phdSession);
    }
}
