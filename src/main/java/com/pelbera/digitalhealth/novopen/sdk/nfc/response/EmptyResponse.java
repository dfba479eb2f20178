/*
 * Accepts a response for its status check alone; a status other than OK throws ApduException.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.response;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;

public class EmptyResponse extends Tag4DataStream {
  public EmptyResponse(final byte[] response) throws ApduException {
    super(response);
  }
}
