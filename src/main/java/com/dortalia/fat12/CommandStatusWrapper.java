package com.dortalia.fat12;

import java.nio.ByteBuffer;

/**
 * The 13-byte command status wrapper a device sends after each command: "USBS", the command's tag,
 * the data residue and the status (0 = passed).
 */
public class CommandStatusWrapper {

  private byte status;

  private CommandStatusWrapper() {
    // instances come only from read(ByteBuffer)
  }

  /** Reads from index 0 of the buffer. */
  public static CommandStatusWrapper read(ByteBuffer data) {
    CommandStatusWrapper csw = new CommandStatusWrapper();
    // Status is byte 12, after 4 signature, 4 tag and 4 residue bytes; neither the signature nor
    // the tag is checked here.
    csw.status = data.get(12);
    return csw;
  }

  public byte getStatus() {
    return status;
  }
}
