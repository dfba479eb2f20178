/*
 * Reads the pen's association request. It selects the association file whose ID came from an
 * earlier capabilities reply, then lets the shared read sequence fetch that file and parse it into
 * an AgentAssociationRequest. Instances are single-use and can be created only through doExecute.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequestBuilder;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.AgentAssociationRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.CapabilitiesResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.EmptyResponse;

import java.io.IOException;

public class Association extends AbstractReadFile<AgentAssociationRequest> {

    /**
     * Source of the file ID selected in getFileRequest; it is fixed at construction, so each
     * instance selects one file.
     */
    private final CapabilitiesResponse capabilitiesResponse;

    private Association(CapabilitiesResponse capabilitiesResponse) {
        this.capabilitiesResponse = capabilitiesResponse;
    }

    @Override
    protected ApduRequest<EmptyResponse> getFileRequest(PHDSession phdSession) {
        return ApduRequestBuilder.createSelectRequest("SELECT_CAPABILITIES", EmptyResponse::new)
                .setParameters(ByteArray.of(0, 0x0C))
                .setData(capabilitiesResponse.getAssociationFileId())
                .build();
    }

    @Override
    protected AgentAssociationRequest handleResponse(ByteArray bytes) {
        return new AgentAssociationRequest(bytes);
    }

    /**
     * Entry point: it needs the CapabilitiesResponse from an earlier step and returns the parsed
     * association request, which ConfigEventReport takes as its input.
     */
    public static AgentAssociationRequest doExecute(PHDSession phdSession, CapabilitiesResponse capabilitiesResponse) throws IOException, ApduException {
        return new Association(capabilitiesResponse).execute(phdSession);
    }

}
