package com.dortalia.fat12;

import java.nio.ByteBuffer;

/**
 * INQUIRY command wrapper: the device sends up to allocationLength bytes of standard inquiry data.
 */
public class ScsiInquiry extends CommandBlockWrapper {

  private static final byte OPCODE = 0x12;
  private static final byte LENGTH = 6;

  private final byte allocationLength;

  public ScsiInquiry(byte allocationLength) {
    super(allocationLength, Direction.IN, (byte) 0, LENGTH);
    this.allocationLength = allocationLength;
  }

  @Override
  public void serialize(ByteBuffer destination) {
    super.serialize(destination);
    destination.put(OPCODE);
    destination.put((byte) 0); // no vital product data page
    destination.put((byte) 0);
    // & 0xFF reads the byte as unsigned, so an allocation length of 200 goes out as 200, not -56.
    destination.putShort((short) (allocationLength & 0xFF));
  }

}
