/*
 * Maps each command name to the instruction byte value that commands send.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.tag;

public enum InstructionCode {
  SELECT(0xA4),
  READ_BINARY(0xB0),
  UPDATE_BINARY(0xD6);


  public final int code;

  InstructionCode(final int code) {
    this.code = code;
  }
}
