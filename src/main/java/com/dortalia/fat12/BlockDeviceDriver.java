package com.dortalia.fat12;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Block-addressed input for a FileSystem. Offsets given to read and write are block numbers, and
 * buffer lengths must be multiples of getBlockSize(); the caller keeps that alignment.
 */
public interface BlockDeviceDriver {
    /**
     * Initialize a BlockDeviceDriver instance which will be used as input for a FileSystem implementation.
     * @throws IOException if an error occurs while communicating with the device
     */
    void init() throws IOException;

    /**
     * Get the blocksize of the underlying device.
     * @return blocksize in bytes
     */
    int getBlockSize();

    /**
     * Read the device from the offset into a ByteBuffer.
     * @param offset number of the first block to read
     * @param dest buffer to read into, buffer's size must be aligned to device blocksize
     * @throws IOException if an error occurs because a reason defined by the implementation
     */
    void read(long offset, ByteBuffer dest) throws IOException;

    /**
     * Write to the device using a ByteBuffer.
     * @param offset number of the first block to write
     * @param src buffer to read from, buffer's size must be aligned to device blocksize
     * @throws IOException if an error occurs because a reason defined by the implementation
     */
    void write(long offset, ByteBuffer src) throws IOException;
}
