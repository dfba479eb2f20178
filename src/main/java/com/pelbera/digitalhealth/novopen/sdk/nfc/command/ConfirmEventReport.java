/*
 * Sends a fixed presentation-APDU payload that confirms an event report, then reads the pen's next
 * reply as a plain NDEFFile. Only the request count taken from the session varies between calls.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ApduType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequestBuilder;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.EmptyResponse;

import java.io.IOException;

public class ConfirmEventReport extends AbstractReadFile<NDEFFile> {

    /**
     * One stateless instance is shared by all calls; all per-call state comes from the PHDSession
     * passed to execute.
     */
    private static final ConfirmEventReport INSTANCE = new ConfirmEventReport();

    private ConfirmEventReport() {
    }

    @Override
    protected ApduRequest<EmptyResponse> getFileRequest(PHDSession phdSession) {
        // The payload is a constant byte sequence. Nothing here computes its lengths, so any edit
        // must keep every byte consistent by hand.
        ByteArray requestContents = ByteArray.of(0, 20,
                0, 0,
                2, 1, 0, 14,
                0, 0, 255, 255, 255, 255, 13, 28, 0, 4, 64, 10, 0, 0);

        NDEFFile ndefFile =
                new NDEFFile(ApduType.PresentationAPDU, phdSession.getNextPhdRequestCount(), requestContents);

        return ApduRequestBuilder.createUpdateBinaryRequest("CONFIRM EVENT REPORT", EmptyResponse::new)
                .setNDEFFile(ndefFile)
                .build();
    }

    @Override
    protected NDEFFile handleResponse(ByteArray bytes) {
        // No parsing beyond the NDEF file framing is applied to this reply.
        return new NDEFFile(bytes);
    }

    public static NDEFFile doExecute(PHDSession phdSession) throws IOException, ApduException {
        return INSTANCE.execute(phdSession);
    }

}
