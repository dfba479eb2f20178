/*
 * Builds ApduRequest instances through chained setters. Each of the three static factories fixes
 * the instruction code (SELECT, UPDATE_BINARY or READ_BINARY) and the response handler through
 * private setters, so outside this package a builder always has both. Callers then set parameters,
 * data and expected length, and build copies the current values into a new request. Fields left
 * unset fall back to P1/P2 00 00, no data and no Le byte.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.request;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.Tag4DataStream;
import com.pelbera.digitalhealth.novopen.sdk.nfc.tag.InstructionCode;

public class ApduRequestBuilder<T extends Tag4DataStream> {

	private final String name;
	private InstructionCode instructionCode;
	private ByteArray parameters = ByteArray.of(0x00, 0x00);
	private ByteArray data;
	/**
	 * -1 tells ApduRequest.execute to leave out the Le byte.
	 */
	private int expectedResponseLength = -1;
	private ResponseHandler<T> responseHandler;

	ApduRequestBuilder(String name) {
		this.name = name;
	}

	private ApduRequestBuilder<T> setInstructionCode(InstructionCode instructionCode) {
		this.instructionCode = instructionCode;
		return this;
	}

	private ApduRequestBuilder<T> setResponseHandler(ResponseHandler<T> responseHandler) {
		this.responseHandler = responseHandler;
		return this;
	}

	public ApduRequestBuilder<T> setParameters(ByteArray parameters) {
		this.parameters = parameters;
		return this;
	}

	public ApduRequestBuilder<T> setData(ByteArray data) {
		this.data = data;
		return this;
	}


	/**
	 * Puts a two-byte length in front of the serialized file, 00 and then the byte count, the same
	 * layout as UPDATE_NDEF's data. A 3-byte file becomes 00 03 followed by those bytes. Any data
	 * set earlier is replaced.
	 */
	public ApduRequestBuilder<T> setNDEFFile(NDEFFile ndefFile) {
		ByteArray ndefFileBytes = ndefFile.toByteArray();
		ByteArray data = ByteArray.of(0x00, ndefFileBytes.getLength()).concat(ndefFileBytes);
		return setData(data);
	}

	public ApduRequestBuilder<T> setExpectedResponseLength(int expectedResponseLength) {
		this.expectedResponseLength = expectedResponseLength;
		return this;
	}

	/**
	 * Reads the fields when called, so calling build again after more setters gives a separate
	 * request with the new values.
	 */
	public ApduRequest<T> build() {
		return new ApduRequest<>(name, instructionCode, parameters, data, expectedResponseLength, responseHandler);
	}

	public static <T extends Tag4DataStream> ApduRequestBuilder<T> createSelectRequest(String name, ResponseHandler<T> reader) {
		return new ApduRequestBuilder<T>(name)
			.setInstructionCode(InstructionCode.SELECT)
			.setResponseHandler(reader);
	}

	public static <T extends Tag4DataStream> ApduRequestBuilder<T> createUpdateBinaryRequest(String name, ResponseHandler<T> reader) {
		return new ApduRequestBuilder<T>(name)
			.setInstructionCode(InstructionCode.UPDATE_BINARY)
			.setResponseHandler(reader);
	}

	public static <T extends Tag4DataStream> ApduRequestBuilder<T> createReadBinaryRequest(String name, ResponseHandler<T> reader) {
		return new ApduRequestBuilder<T>(name)
			.setInstructionCode(InstructionCode.READ_BINARY)
			.setResponseHandler(reader);
	}
}
