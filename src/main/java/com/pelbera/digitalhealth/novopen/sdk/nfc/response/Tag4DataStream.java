/*
 * Validates a raw APDU response and strips its trailing two-byte status word, keeping the rest as
 * the payload that subclasses parse.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.response;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;

public class Tag4DataStream {
  /** Status OK - 2 bytes : '90' '00' */
  public static ByteArray STATUS_OK = ByteArray.of(new int[]{0x90, 0x00});

  private final ByteArray responseBytes;

  public Tag4DataStream(final byte[] response) throws ApduException {
    // Fewer than two bytes cannot hold a status word, so null or short input throws with an empty
    // status.
    if (null == response || response.length < 2) {
      throw new ApduException("response length not valid", ByteArray.of(new byte[]{}));
    }

    final ByteArray data = ByteArray.of(response);

    final ByteArray statusWord = data.copyOfRange(data.getLength() - 2);

    // Any status other than 90 00 throws, and the exception carries the status that was received.
    if (!statusWord.equals(STATUS_OK)) {
      throw new ApduException("status not OK", statusWord);
    }

    // A response of exactly two bytes yields an empty payload.
    this.responseBytes = data.copyOfRange(0, data.getLength() - 2);
  }

  public ByteArray getResponseBytes() {
    return this.responseBytes;
  }
}
