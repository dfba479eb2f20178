package com.dortalia.fat12;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 13-byte command status wrapper a device sends after each command: "USBS", the command's tag,
 * the data residue and the status (0 = passed).
 */
public class CommandStatusWrapper {

  public static final int SIGNATURE = 0x53425355; // "USBS" little-endian

  private int signature;
  private int tag;
  private byte status;

  private CommandStatusWrapper() {
    // instances come only from read(ByteBuffer)
  }

  /** Reads from index 0 of the buffer. */
  public static CommandStatusWrapper read(ByteBuffer data) {
    data.order(ByteOrder.LITTLE_ENDIAN);
    CommandStatusWrapper csw = new CommandStatusWrapper();
    csw.signature = data.getInt(0);
    csw.tag = data.getInt(4);
    csw.status = data.get(12);
    return csw;
  }

  public int getSignature() {
    return signature;
  }

  public int getTag() {
    return tag;
  }

  public byte getStatus() {
    return status;
  }
}
