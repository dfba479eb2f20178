package com.dortalia.fat12;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 31-byte command block wrapper of USB mass-storage bulk-only transport. serialize writes the
 * 15-byte header; a subclass then writes its command block, big-endian, into the zeroed rest.
 */
public abstract class CommandBlockWrapper {

  private static final int SIGNATURE = 0x43425355; // "USBC" little-endian
  /**
   * Bit 7 of the flags byte marks data flowing from the device to the host; OUT and NONE send 0.
   */
  private static final byte FLAGS_IN = (byte) 0x80;

  /** Direction of the data phase, seen from the host. */
  public enum Direction {
    NONE, IN, OUT
  }

  /**
   * The tag is not final: setTag must run before serialize, and it is 0 until then.
   */
  private int tag;
  private final int transferLength;
  private final Direction direction;
  private final byte lun;
  private final byte cbLength;

  public CommandBlockWrapper(int transferLength, Direction direction, byte lun, byte cbLength) {
    this.transferLength = transferLength;
    this.direction = direction;
    this.lun = lun;
    this.cbLength = cbLength;
  }

  /**
   * The header is 4 + 4 + 4 + 1 + 1 + 1 = 15 bytes, which leaves 16 of the 31 for the command
   * block.
   */
  public void serialize(ByteBuffer destination) {
    destination.order(ByteOrder.LITTLE_ENDIAN);
    destination.putInt(SIGNATURE);
    destination.putInt(tag);
    destination.putInt(transferLength);
    destination.put(direction == Direction.IN ? FLAGS_IN : 0);
    destination.put(lun);
    destination.put(cbLength);
    // The order stays set on destination after return, so the subclass's command block goes out
    // big-endian.
    destination.order(ByteOrder.BIG_ENDIAN);
  }

  /** The device answers with the same tag in its status wrapper. */
  public void setTag(int tag) {
    this.tag = tag;
  }

  public Direction getDirection() {
    return direction;
  }
}
