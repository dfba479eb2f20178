/*
 * Drives an NFC exchange with a pen over a PHD session. associate selects the application, reads
 * capabilities, checks the system ID and firmware, and stores the resulting pen. getDoseLog reuses
 * that pen when the association is less than 300 ms old and otherwise associates again. It then
 * reads segments until the parser reports completion. The latest pen and the association time are
 * mutable state shared by both methods, and connect and close only act when the IsoDep connection
 * state requires it.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc;

import android.nfc.tech.IsoDep;
import android.os.SystemClock;

import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.SdkError;
import com.pelbera.digitalhealth.novopen.sdk.TimeNowProvider;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.SegmentInfoResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.SegmentResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.TriggerSegmentDataResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.AgentAssociationRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class NovoPenSession {

    private static final String TAG = "NovoPenSession";
    static final String APP_ID = "d2 76 00 00 85 01 01";
    /**
     * Maximum age of an association, measured with the session timer, before getDoseLog associates
     * again.
     */
    private static final long TIMEOUT_IN_MILLIS = 300;
    /**
     * The software revision string must equal one of these exactly.
     */
    private static final List<String> SUPPORTED_FIRMWARE_VERSIONS = Collections.unmodifiableList(Arrays.asList("01.08.00", "01.08.01"));
    private long associationTime = 0;

    /**
     * Performs every APDU exchange; the methods below call it in protocol order.
     */
    final PHDSession phdSession;
    private NovoPenNfc novoPenNfc;
    private final SessionTimer sessionTimer;

    /**
     * Lets callers supply their own clock, so association age can be driven with fixed values.
     */
    NovoPenSession(PHDSession phdSession, SessionTimer sessionTimer) {
        this.phdSession = phdSession;
        this.novoPenNfc = null;
        this.sessionTimer = sessionTimer;
    }

    NovoPenSession(PHDSession phdSession) {
        this(phdSession, SystemClock::elapsedRealtime);
    }

    public NovoPenNfc associate(TimeNowProvider timeNowProvider, NovoPenSessionCallback novoPenSessionCallback) throws IOException, ApduException {
        try {
            phdSession.appSelect(APP_ID);
        } catch (Exception e) {
            throw new SdkError("Invalid NDEF response", SdkError.Code.INVALID_APP_SELECT_NDEF_RESPONSE);
        }

        // Runs only after a successful select, before capabilities are read.
        novoPenSessionCallback.onAppSelected();

        AgentAssociationRequest agentConnectIndication;
        try {
            phdSession.selectCapabilityContainer();

            var capabilitiesResponse = phdSession.readCapabilities();
            agentConnectIndication = phdSession.agentAssociationRequest(capabilitiesResponse);

            novoPenNfc = NovoPenNfc.fromByteArray(agentConnectIndication.getSystemIdBytes());
            if (!novoPenNfc.isNovoPenSystemId()) {
                throw new SdkError("SystemId not a valid novopen systemId", SdkError.Code.NOT_A_NOVO_PEN);
            }
        } catch (ApduException e) {
            // A failed status word means the tag is not a pen; an ApduException with a good status
            // is rethrown unchanged.
            if (!e.isStatusOk()) {
                throw new SdkError("Invalid NDEF response", SdkError.Code.NOT_A_NOVO_PEN);
            }
            throw e;
        }

        // The event report is read and then confirmed before the MDS attributes are requested.
        var confirmedEventReport = phdSession.confirmedEventReport(agentConnectIndication);
        phdSession.confirmEventReport();
        var mdsAttributeResponse = phdSession.getMDSAttributes();

        // The timestamp is set before the firmware check; a rejected pen is dropped, so the session
        // does not count as associated and the next dose log read associates again.
        associationTime = sessionTimer.getElapsedRealtime();
        var novoPenConfiguration = new NovoPenConfigurationImpl(confirmedEventReport, mdsAttributeResponse);
        if (!SUPPORTED_FIRMWARE_VERSIONS.contains(novoPenConfiguration.getSoftwareRevision())) {
            // Clears the pen so that isAssociated stays false after a rejected firmware.
            novoPenNfc = null;
            throw new SdkError(
                    String.format("Firmware version %s is not supported", novoPenConfiguration.getSoftwareRevision()),
                    SdkError.Code.UNSUPPORTED_FIRMWARE_VERSION);
        }

        // Clock start is now minus the pen RTC seconds; e.g. RTC 3600 places it one hour earlier.
        // Multiplying by a long avoids int overflow.
        Date lastInternalClockStart = new Date(timeNowProvider.getCurrentUtcMillis() - novoPenConfiguration.getRtc() * 1000L);

        novoPenNfc = novoPenNfc.setNovoPenConfiguration(novoPenConfiguration, lastInternalClockStart);
        return novoPenNfc;
    }

    /**
     * False before any association, because the pen is still null. For example, associated at 1000
     * ms and checked at 1250 ms gives true; at 1300 ms it gives false.
     */
    private boolean isAssociated() {
        long associationDuration = sessionTimer.getElapsedRealtime() - associationTime;
        return (novoPenNfc != null) && associationDuration < TIMEOUT_IN_MILLIS;
    }

    public NovoPenNfc getDoseLog(
            NovoPen novoPen,
            TimeNowProvider timeNowProvider,
            NovoPenSessionCallback novoPenSessionCallback) throws IOException, ApduException {

        if (!isAssociated()) {
            associate(timeNowProvider, novoPenSessionCallback);
        }
        // Entries already held by the caller's pen go to the parser; with no pen it starts from an
        // empty list.
        var existingDoseEntries = Optional.ofNullable(novoPen)
                .map(nonNullNovoPen -> nonNullNovoPen.getDoseLog().getDoses())
                .orElse(new ArrayList<>());

        SegmentInfoResponse segmentInfoResponse = phdSession.getSegmentInfoResponse();

        DoseLogParser doseLogParser = new DoseLogParser(
                novoPenNfc.getLastInternalClockStart(),
                segmentInfoResponse.getSegmentUsageCount(),
                existingDoseEntries,
                new Date(timeNowProvider.getCurrentUtcMillis()));

        SegmentResponse segmentResponse = null;
        // Segment transfer must be triggered successfully before any segment is read.
        TriggerSegmentDataResponse triggerSegmentDataResponse = phdSession.getTriggerSegmentDataResponse(segmentInfoResponse);
        if (triggerSegmentDataResponse.getStatus() != TriggerSegmentDataResponse.Status.SUCCESS) {
            throw new SdkError("Invalid status from trig segment data response. Status: " + triggerSegmentDataResponse.getStatus(), SdkError.Code.DOSE_LOG_NOT_AVAILABLE);
        }
        // Each request passes the previous response, null on the first, and feeds its data to the
        // parser until complete.
        while (!doseLogParser.isComplete()) {
            segmentResponse = phdSession.getSegmentResponse(segmentResponse);
            doseLogParser.withDoseEntryData(segmentResponse.getSegmentData());
        }
        // A response exists only if at least one segment was read, and only then is the transfer
        // aborted.
        if (segmentResponse != null) {
            phdSession.abort(segmentResponse);
        }

        // The new log and error dose both replace those of the pen from association, and the
        // session keeps the result.
        novoPenNfc = novoPenNfc.setDoseLog(doseLogParser.getDoseLog())
                .setDoseLogErrorDose(doseLogParser.getDoseLogErrorDose());
        return novoPenNfc;
    }

    public void connect() throws IOException {
        if (!phdSession.getIsoDep().isConnected()) {
            phdSession.getIsoDep().connect();
        }
    }

    public void close() throws IOException {
        if (phdSession.getIsoDep().isConnected()) {
            phdSession.getIsoDep().close();
        }
    }

    /**
     * Uses SystemClock.elapsedRealtime as the timer, which counts milliseconds since boot and does
     * not jump with wall-clock changes.
     */
    public static NovoPenSession newSession(IsoDep isoDep) {
        var phdSession = new PHDSession(isoDep);
        return new NovoPenSession(phdSession);
    }
}
