/*
 * Requests the pen's MDS attributes with a fixed presentation-APDU payload and parses the reply
 * into an MDSAttributeResponse through the shared read sequence. Unlike most commands here it has
 * no static entry point, so callers create an instance and call execute.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.MDSAttributeResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ApduType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequestBuilder;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.EmptyResponse;

public class GetMDSAttributes extends AbstractReadFile<MDSAttributeResponse> {

    @Override
    protected ApduRequest<EmptyResponse> getFileRequest(PHDSession phdSession) {
        // Constant payload; only the request count in the NDEF wrapper changes from one call to
        // the next.
        ByteArray requestContents = ByteArray.of(0, 0xC,
                0, 5,
                1, 3,
                0, 6,
                0, 0,
                0, 0, 0, 0);

        NDEFFile ndefFile = new NDEFFile(ApduType.PresentationAPDU, phdSession.getNextPhdRequestCount(), requestContents);

        return ApduRequestBuilder.createUpdateBinaryRequest("Get MDS Attributes", EmptyResponse::new)
                .setParameters(ByteArray.of(0, 0))
                .setNDEFFile(ndefFile)
                .build();
    }

    @Override
    protected MDSAttributeResponse handleResponse(ByteArray bytes) {
        return new MDSAttributeResponse(bytes);
    }

}
