/*
 * Reads a file length after Tag4DataStream checks the status.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.response;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;

public class FileLengthResponse extends Tag4DataStream {

  final int fileLength;

  public FileLengthResponse(final byte[] response) throws ApduException {
    super(response);
    // The first two payload bytes are read as an unsigned big-endian value, so 0x01 0x2C gives
    // 300.
    this.fileLength = this.getResponseBytes().asUInt16BigEndian(0);
  }

  public int getFileLength() {
    return this.fileLength;
  }

}
