package com.dortalia.fat12;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScsiReadCapacityResponse {

  private int logicalBlockAddress;
  private int blockLength;

  private ScsiReadCapacityResponse() {
    // this prevents us from instantiating this class from other modules
  }

  /**
   * Reads two 4-byte integers starting at the buffer's current position. The buffer must hold at
   * least 8 bytes from there, and its byte order is changed to big-endian.
   */
  public static ScsiReadCapacityResponse read(ByteBuffer response) {
    // Force the bytebuffer to read as big endian since it its to be received
    // in big endian.
    response.order(ByteOrder.BIG_ENDIAN);
    ScsiReadCapacityResponse readCapacityResponse = new ScsiReadCapacityResponse();

    readCapacityResponse.logicalBlockAddress = response.getInt();
    readCapacityResponse.blockLength = response.getInt();

    return readCapacityResponse;
  }

  public int getLogicalBlockAddress() {
    return logicalBlockAddress;
  }

  public int getBlockLength() {
    return blockLength;
  }
}
