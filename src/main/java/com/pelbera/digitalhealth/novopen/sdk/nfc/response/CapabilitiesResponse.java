/*
 * Validates an APDU response through Tag4DataStream, then keeps the payload bytes from offset 9 to
 * 11 as the association file id.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.response;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;

public class CapabilitiesResponse extends Tag4DataStream {

  private final ByteArray associationFileId;

  public CapabilitiesResponse(final byte[] response) throws ApduException {
    super(response);
    this.associationFileId = this.getResponseBytes().copyOfRange(9, 11);
  }

  public ByteArray getAssociationFileId() {
    return this.associationFileId;
  }

}
