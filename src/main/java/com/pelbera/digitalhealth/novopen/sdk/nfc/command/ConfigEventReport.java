/*
 * Answers the pen's association request and reads back its configuration event report. The answer
 * is an association-response NDEF file that accepts the association with an unknown configuration
 * and echoes protocol fields from the AgentAssociationRequest. The shared read sequence then
 * parses the pen's reply as a ConfirmedEventReport.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.ConfirmedEventReport;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ApduType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.AssociationResult;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequestBuilder;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.AgentAssociationRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.EmptyResponse;

import java.io.IOException;

public class ConfigEventReport extends AbstractReadFile<ConfirmedEventReport> {

    private final AgentAssociationRequest agentAssociationRequest;

    private ConfigEventReport(AgentAssociationRequest agentAssociationRequest) {
        this.agentAssociationRequest = agentAssociationRequest;
    }

    @Override
    protected ApduRequest<EmptyResponse> getFileRequest(PHDSession phdSession) {

        // Fixed bytes placed between the functional units and the system ID length in the payload
        // below.
        ByteArray preSystemIdSection = ByteArray.of(0x80, 0, 0, 0);

        // The field order must be kept as written: first the result code, then the protocol ID and
        // its info length, the copied version fields and fixed bytes, the system ID length and ID,
        // and finally ten zero bytes. The system ID is appended in the reverse of the byte order
        // that getSystemIdBytes returns.
        ByteArray requestContents = ByteArray.of(0x0, AssociationResult.ACCEPTED_UNKNOWN_CONFIG.code)
                .concat(agentAssociationRequest.getDataProtocolId())//Data Protocol Id
                .concat(agentAssociationRequest.getDataProtocolInfoLength())//Length of following data
                .concat(agentAssociationRequest.getProtocolVersion()) // Protocol version
                .concat(0x80, 0)//Encoding rules
                .concat(agentAssociationRequest.getNomenclatureVersion())//Nomenclature version
                .concat(agentAssociationRequest.getFunctionalUnits())
                .concat(preSystemIdSection)
                .concat(agentAssociationRequest.getSystemIdLength())
                .concat(agentAssociationRequest.getSystemIdBytes().reverse())
                .concat(new byte[10]); // Reserved bytes

        // Typed as an association response, unlike the other requests in these commands, which are
        // presentation APDUs or untyped.
        NDEFFile ndefFile = new NDEFFile(ApduType.AssociationResponse, phdSession.getNextPhdRequestCount(), requestContents);

        return ApduRequestBuilder.createUpdateBinaryRequest("ASSOCIATION_REQUEST", EmptyResponse::new)
                .setNDEFFile(ndefFile)
                .build();
    }

    @Override
    protected ConfirmedEventReport handleResponse(ByteArray bytes) {
        return new ConfirmedEventReport(bytes);
    }

    /**
     * Needs the request returned by Association.doExecute, since that request supplies every
     * echoed field.
     */
    public static ConfirmedEventReport doExecute(PHDSession phdSession, AgentAssociationRequest agentAssociationRequest) throws IOException, ApduException {
        return new ConfigEventReport(agentAssociationRequest).execute(phdSession);
    }

}
