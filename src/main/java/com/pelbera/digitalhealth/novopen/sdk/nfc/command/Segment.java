/*
 * Walks the pen's stored segment data one reply at a time. An instance with no previous reply
 * opens the transfer: it writes an empty PHD file and waits 100 ms before reading. Each later
 * instance is built from the reply before it, confirms that reply, and reads what the pen sends
 * next. abort ends the transfer instead of confirming. Callers chain instances by passing each
 * SegmentResponse into the next constructor.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.SegmentRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.SegmentResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ApduType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequestBuilder;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.EmptyResponse;

import java.io.IOException;

public class Segment extends AbstractReadFile<SegmentResponse> {

    /**
     * Null for the opening instance; otherwise it holds the reply that this instance confirms or
     * aborts.
     */
    private final SegmentResponse previousSegmentResponse;

    private final long waitAfterGet;

    public Segment() {
        this(null);
    }

    public Segment(SegmentResponse segmentResponse) {
        this.previousSegmentResponse = segmentResponse;
        // Only the opening request is followed by a 100 ms pause before the length read;
        // confirmations read immediately.
        this.waitAfterGet = previousSegmentResponse == null ? 100 : 0;
    }


    @Override
    protected ApduRequest<?> getFileRequest(PHDSession phdSession) {
        if (previousSegmentResponse == null) {
            // A null APDU type and empty contents give an NDEF file that carries only the request
            // count.
            NDEFFile ndefFile = new NDEFFile(null, phdSession.getNextPhdRequestCount(), ByteArray.of(new byte[0]));

            return ApduRequestBuilder.createUpdateBinaryRequest("EMPTY PHD", EmptyResponse::new)
                    .setNDEFFile(ndefFile)
                    .build();
        }

        previousSegmentResponse.getEntryIndex();

        // Builds the confirmation from the previous reply, with FIRST_ENTRY as the entry type.
        SegmentRequest segmentRequest = SegmentRequest.confirm(previousSegmentResponse, SegmentRequest.FIRST_ENTRY);

        ByteArray contents = segmentRequest.toByteArray();

        NDEFFile ndefFile = new NDEFFile(ApduType.PresentationAPDU, phdSession.getNextPhdRequestCount(), contents);

        return ApduRequestBuilder.createUpdateBinaryRequest("NEXT SEGMENT", EmptyResponse::new)
                .setNDEFFile(ndefFile)
                .build();
    }

    /**
     * Sends an abort for the previous reply and reads no response. It dereferences
     * previousSegmentResponse, so it works only on an instance built with a previous reply.
     */
    public void abort(PHDSession phdSession) throws IOException, ApduException {
        previousSegmentResponse.getEntryIndex();

        SegmentRequest segmentRequest = SegmentRequest.abort(previousSegmentResponse, SegmentRequest.FIRST_ENTRY);

        ByteArray contents = segmentRequest.toByteArray();

        NDEFFile ndefFile = new NDEFFile(ApduType.PresentationAPDU, phdSession.getNextPhdRequestCount(), contents);

        ApduRequestBuilder.createUpdateBinaryRequest("abort", EmptyResponse::new)
                .setNDEFFile(ndefFile)
                .build().execute(phdSession.getIsoDep());

    }

    @Override
    protected SegmentResponse handleResponse(ByteArray bytes) {
        return new SegmentResponse(bytes);
    }

    @Override
    protected long waitAfterGetFileRequestInMillis() {
        return waitAfterGet;
    }

}
