package com.dortalia.fat12;

import java.nio.ByteBuffer;

/**
 * READ CAPACITY(10) command wrapper: the device sends 8 bytes, its last block address and block
 * length, which ScsiReadCapacityResponse reads.
 */
public class ScsiReadCapacity extends CommandBlockWrapper {

  private static final byte OPCODE = 0x25;
  private static final byte LENGTH = 10;
  private static final int RESPONSE_LENGTH = 8;

  public ScsiReadCapacity() {
    super(RESPONSE_LENGTH, Direction.IN, (byte) 0, LENGTH);
  }

  @Override
  public void serialize(ByteBuffer destination) {
    super.serialize(destination);
    // Only the opcode is written. The rest of the command block stays zero because ScsiBlockDevice
    // zeroes its buffer first.
    destination.put(OPCODE);
  }

}
