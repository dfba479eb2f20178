/*
 * Abstracts USB bulk transfers: one call sends a buffer, another fills one, and both return an int
 * and may throw IOException.
 */
package com.dortalia.fat12;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface UsbCommunication {
  public static final int TRANSFER_TIMEOUT = 5000;

  public int bulkOutTransfer(ByteBuffer src) throws IOException;

  public int bulkInTransfer(ByteBuffer dest) throws IOException;
}
