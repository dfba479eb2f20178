/*
 * Turns the raw bytes from IsoDep.transceive into a typed Tag4DataStream, or throws ApduException.
 * Constructor references such as EmptyResponse::new fit it.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.request;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.Tag4DataStream;

@FunctionalInterface
public interface ResponseHandler<T extends Tag4DataStream> {
	T processResponseBytes(byte[] responseBytes) throws ApduException;
}
