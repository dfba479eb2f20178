/*
 * Builds the SCSI TEST UNIT READY command: a 6-byte command block with no data phase. It writes
 * the wrapper header first, then opcode 0x00.
 */
package com.dortalia.fat12;

import java.nio.ByteBuffer;

public class ScsiTestUnitReady extends CommandBlockWrapper {

  private static final byte OPCODE = 0x00;
  private static final byte LENGTH = 6;

  public ScsiTestUnitReady() {
    super(0, Direction.NONE, (byte) 0, LENGTH);
  }

  @Override
  public void serialize(ByteBuffer destination) {
    super.serialize(destination);

    destination.put(OPCODE); // command

  }

}
