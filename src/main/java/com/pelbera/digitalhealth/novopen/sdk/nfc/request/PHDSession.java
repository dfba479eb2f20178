package com.pelbera.digitalhealth.novopen.sdk.nfc.request;

import android.nfc.tech.IsoDep;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.command.Association;
import com.pelbera.digitalhealth.novopen.sdk.nfc.command.ConfigEventReport;
import com.pelbera.digitalhealth.novopen.sdk.nfc.command.ConfirmEventReport;
import com.pelbera.digitalhealth.novopen.sdk.nfc.command.GetMDSAttributes;
import com.pelbera.digitalhealth.novopen.sdk.nfc.command.Segment;
import com.pelbera.digitalhealth.novopen.sdk.nfc.command.SegmentInfo;
import com.pelbera.digitalhealth.novopen.sdk.nfc.command.TriggerSegmentData;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.ConfirmedEventReport;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.MDSAttributeResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.SegmentInfoResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.SegmentResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.TriggerSegmentDataResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.AgentAssociationRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.CapabilitiesResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.EmptyResponse;

import java.io.IOException;

/**
 * This class has references to the NFC tag and handles the message count sequences during a session.
 */
public class PHDSession {
	/**
	 * Highest 4-bit count before wrapping to 0.
	 */
	static final int MAX_COUNT = 0x0f;
	static final int LINK_CONTROL_CONNECTED = 0x80;
	private final IsoDep isoDep;

	/**
	 * -1 means not started; getNextPhdRequestCount refuses to run until start is called.
	 */
	private int messageCount = -1;

	public PHDSession(IsoDep isoDep) {
		this.isoDep = isoDep;
	}

	public void start() {
		// initialize message count
		messageCount = 0;
	}

	/**
	 * Accepts only 0x80..0x8F, and only an even low nibble that is exactly one above the last
	 * request count.
	 */
	public void setMessageCountFromAgentResponse(int phdCount) {
		// Values above 0x8F are rejected before the link-control check; values below 0x80 fail
		// that check.
		if (phdCount > 0x8f) {
			throw new IllegalArgumentException("Message count from response invalid: " + phdCount);
		}

		// Each count is one message sequence that consists of a request/response pair.
		// Message count should be sync between agent (device) and manager (this app).
		// The upper 4 bits hold the link control (0x8), the lower 4 bits the count.
		// Requests use odd counts and each response carries the following even count,
		// e.g. request 0x81 is answered with 0x82, request 0x83 with 0x84.
		// After request 0x8f the count wraps, i.e. its response is 0x80.
		int linkControl = phdCount >> 4;
		if (linkControl != 8) {
			throw new IllegalArgumentException("Unexpected link control: " + linkControl);
		}
		int nextMessageCount = (phdCount & 0x0f);

		// if number is even, host is expected to make a request
		if ((nextMessageCount & 0x01) != 0) {
			// An odd low nibble would be a request count, which the agent must never send back.
			throw new IllegalStateException("Current session not in response state. Current message count: " + messageCount);
		}

		// Wraps from 0x0F to 0, so after request 0x8F the reply 0x80 is accepted.
		int expectedNextCount = (messageCount == MAX_COUNT) ? 0 : messageCount + 1;

		if (expectedNextCount != nextMessageCount) {
			throw new IllegalStateException("Current session not in response state" +
				" message expectedNextCount: " + expectedNextCount +
				", nextMessageCount " + nextMessageCount +
				", phdCount: " + phdCount);
		}
		// Now even, so the next call to getNextPhdRequestCount is allowed.
		messageCount = expectedNextCount;
	}

	/**
	 * Moves the count from even to odd and returns it with 0x80 set, e.g. count 0 gives 0x81.
	 */
	public int getNextPhdRequestCount() {

		if (messageCount == -1) {
			throw new IllegalStateException("Message count not initialized by agent");
		}

		// odd number is reserved for requests, even for responses
		if ((messageCount & 0x01) == 1) {
			throw new IllegalStateException("Message count not in request state");
		}

		// increase host request count (i+1), request count is an odd number
		messageCount = messageCount + 1;
		// message count with connection control (set 4 most significant bits to 0x8)
		return messageCount | LINK_CONTROL_CONNECTED;
	}

	public IsoDep getIsoDep() {
		return isoDep;
	}

	public EmptyResponse appSelect(String aid)
		throws IOException, ApduException {
		// Select by name (P1 04), with the AID text as data and an expected length byte of 00.
		return ApduRequestBuilder
			.createSelectRequest("APP_SELECT", EmptyResponse::new)
			.setParameters(ByteArray.of(0x04, 0x00))
			.setData(ByteArray.of(aid, " "))
			.setExpectedResponseLength(0)
			.build()
			.execute(isoDep);
	}

	public EmptyResponse selectCapabilityContainer()
		throws IOException, ApduException {
		return ApduRequest.SELECT_CAPABILITY_CONTAINER.execute(isoDep);
	}

	public CapabilitiesResponse readCapabilities()
		throws IOException, ApduException {
		return ApduRequest.READ_CAPABILITIES.execute(isoDep);
	}

	public AgentAssociationRequest agentAssociationRequest(CapabilitiesResponse capabilitiesResponse)
		throws IOException, ApduException {
		return Association.doExecute(this, capabilitiesResponse);
	}

	/**
	 * Confirmed Event Report handshake.
	 *
	 *
	 * @param agentAssociationRequest {@link #agentAssociationRequest(CapabilitiesResponse)}
	 *
	 * @return {@link ConfigEventReport#doExecute(PHDSession, AgentAssociationRequest)}
	 * @see ConfirmedEventReport
	 */
	public ConfirmedEventReport confirmedEventReport(AgentAssociationRequest agentAssociationRequest)
		throws IOException, ApduException {
		return ConfigEventReport.doExecute(this, agentAssociationRequest);
	}

	public MDSAttributeResponse getMDSAttributes()
		throws IOException, ApduException {
		return new GetMDSAttributes().execute(this);
	}

	public void confirmEventReport()
		throws IOException, ApduException {
		ConfirmEventReport.doExecute(this);
	}

	public SegmentInfoResponse getSegmentInfoResponse()
		throws IOException, ApduException {
		return SegmentInfo.doExecute(this);
	}

	public TriggerSegmentDataResponse getTriggerSegmentDataResponse(SegmentInfoResponse segmentInfoResponse)
		throws IOException, ApduException {
		return TriggerSegmentData.doExecute(this, segmentInfoResponse);
	}

	/**
	 * Each call builds a new Segment from the previous response, so segments must be fetched in
	 * sequence.
	 */
	public SegmentResponse getSegmentResponse(SegmentResponse segResponse)
		throws IOException, ApduException {
		return new Segment(segResponse).execute(this);
	}

	public void abort(SegmentResponse segResponse)
		throws IOException, ApduException {
		new Segment(segResponse).abort(this);
	}
}
