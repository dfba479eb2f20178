/*
 * Builds the 10-byte READ(10) or WRITE(10) command after the common wrapper header.
 * ScsiBlockDevice makes one per read or write, passing the buffer's remaining bytes and its block
 * size, then serializes it and moves the data.
 */
package com.dortalia.fat12;

import java.nio.ByteBuffer;

/**
 * READ(10) (direction IN) or WRITE(10) (direction OUT) command wrapper: transferBytes / blockSize
 * blocks from blockAddress on.
 */
public class ScsiReadWrite10 extends CommandBlockWrapper {

  private static final byte OPCODE_READ = 0x28;
  private static final byte OPCODE_WRITE = 0x2A;
  private static final byte LENGTH = 10;

  private final int blockAddress;
  private final short transferBlocks;

  public ScsiReadWrite10(Direction direction, int blockAddress, int transferBytes, int blockSize) {
    super(transferBytes, direction, (byte) 0, LENGTH);
    this.blockAddress = blockAddress;
    // Integer division: 1536 bytes at 512-byte blocks give 3, and any remainder is dropped. The
    // short cast keeps only the low 16 bits of the count.
    this.transferBlocks = (short) (transferBytes / blockSize);
  }

  @Override
  public void serialize(ByteBuffer destination) {
    super.serialize(destination);
    destination.put(getDirection() == Direction.IN ? OPCODE_READ : OPCODE_WRITE);
    destination.put((byte) 0);
    destination.putInt(blockAddress);
    destination.put((byte) 0);
    destination.putShort(transferBlocks);
  }

}
