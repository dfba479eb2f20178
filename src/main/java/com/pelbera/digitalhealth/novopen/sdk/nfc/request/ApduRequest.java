/*
 * Sends one ISO 7816-4 command APDU over an IsoDep connection and turns the reply into a typed
 * response. Each instance fixes the instruction, the P1/P2 parameters, optional data and an
 * optional expected length. execute builds these into command bytes, logs the request and the
 * reply through DebugExecutor, calls transceive and hands the raw reply to the ResponseHandler
 * chosen at build time. The static requests are shared, prebuilt commands for the capability
 * container and the NDEF file.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.request;

import android.nfc.tech.IsoDep;
import android.util.Log;

import com.pelbera.digitalhealth.novopen.sdk.DebugExecutor;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.CapabilitiesResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.EmptyResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.FileLengthResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.Tag4DataStream;
import com.pelbera.digitalhealth.novopen.sdk.nfc.tag.InstructionCode;

import java.io.IOException;

public class ApduRequest<T extends Tag4DataStream> {

	private static final String TAG = ApduRequest.class.getSimpleName();

	public static final ApduRequest<EmptyResponse> SELECT_CAPABILITY_CONTAINER = ApduRequestBuilder
		.createSelectRequest("SELECT_CAPABILITY_CONTAINER", EmptyResponse::new)
		// 00 - P1 : Select by file id.
		// 0C - P2: First or only occurrence.
		.setParameters(ByteArray.of(0x00, 0x0C))
		// E1 - Data: Capability container identifier.
		// 03 - cont.
		.setData(ByteArray.of(0xE1, 0x03))
		.build();

	public static final ApduRequest<EmptyResponse> UPDATE_NDEF = ApduRequestBuilder
		.createUpdateBinaryRequest("UPDATE_NDEF", EmptyResponse::new)
		// 00 - P1: Offset (high byte).
		// 00 - P2: Offset (low byte).
		.setParameters(ByteArray.of(0x00, 0x00))
		// 0003 - NDEF message length.
		// D00000 - Empty NDEF record.
		.setData(ByteArray.of(0x00, 0x03, 0xD0, 0x00, 0x00))
		.build();

	/**
	 * Reads from offset 0 (P1 00, P2 00) of the selected file; execute appends the Le byte 02 to
	 * ask for two bytes.
	 */
	public static final ApduRequest<FileLengthResponse> READ_FILE_LENGTH = ApduRequestBuilder
		.createReadBinaryRequest("READ_FILE_LENGTH", FileLengthResponse::new)
		.setParameters(ByteArray.of(0x00, 0x00))
		.setExpectedResponseLength(2)
		.build();

	/**
	 * Le 0x0F asks for 15 bytes from offset 0, which CapabilitiesResponse then parses.
	 */
	public static final ApduRequest<CapabilitiesResponse> READ_CAPABILITIES = ApduRequestBuilder
		.createReadBinaryRequest("READ_CAPABILITIES", CapabilitiesResponse::new)
		.setParameters(ByteArray.of(0x00, 0x00))
		.setExpectedResponseLength(0x0F)
		.build();

	private final String name;
	private final InstructionCode instructionCode;
	private final ByteArray parameters;
	private final ByteArray data;
	/**
	 * -1 means no Le byte is sent; 0 or more is sent as a single trailing byte.
	 */
	private final int expectedResponseLength;
	private final ResponseHandler<T> responseHandler;

	protected ApduRequest(String name, InstructionCode instructionCode, ByteArray parameters, ByteArray data, int expectedResponseLength, ResponseHandler<T> responseHandler) {
		this.name = name;
		this.instructionCode = instructionCode;
		this.parameters = parameters;
		this.data = data;
		this.expectedResponseLength = expectedResponseLength;
		this.responseHandler = responseHandler;
	}

	public T execute(IsoDep isoDep) throws IOException, ApduException {
		// instruction = 00 + InstructionCode + parameters
		// case 1: instruction only
		ByteArray apdu = ByteArray.of(0x00, instructionCode.code).concat(parameters);

		// data = length (1-byte) + data
		// case 3: instruction + data
		if (data != null && data.getLength() > 0) {
			// Lc is a single byte taken from data.getLength(). Null or empty data sends neither Lc
			// nor data, so the command stays case 1 or case 2.
			ByteArray dataBytes = ByteArray.of(data.getLength()).concat(data);
			apdu = apdu.concat(dataBytes);
		}

		// case 2: instruction + expected response length (1-byte)
		// case 4: instruction + data + expected response length (1-byte)
		// if responseLength > -1 => case 2 or case 4
		if (expectedResponseLength > -1) {
			// READ_FILE_LENGTH ends with 02, five bytes in all. appSelect in PHDSession passes 0,
			// so a 00 Le byte is still sent.
			ByteArray responseLength = ByteArray.of(expectedResponseLength);
			apdu = apdu.concat(responseLength);
		}

		// apdu is reassigned above, so the logging lambda needs this effectively final copy.
		ByteArray requestApdu = apdu;
		DebugExecutor.execute(() -> Log.d(TAG, String.format("----------\nname: %s\nrequest: %s", name, requestApdu.toHex())));

		// Blocks until the tag answers; connection failures surface as IOException.
		byte[] response = isoDep.transceive(apdu.getBytes());

		DebugExecutor.execute(() -> Log.d(TAG, String.format("\nresponse: %s\n", ByteArray.of(response).toHex())));

		// The reply bytes go unchanged to the handler, which may throw ApduException.
		return responseHandler.processResponseBytes(response);
	}
}
