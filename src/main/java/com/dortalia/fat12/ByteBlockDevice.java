package com.dortalia.fat12;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The driver a file system reads through; here it hands every call on to the driver it wraps, so
 * offsets stay block numbers.
 */
public class ByteBlockDevice implements BlockDeviceDriver {
    private final BlockDeviceDriver targetBlockDevice;

    public ByteBlockDevice(BlockDeviceDriver targetBlockDevice) {
        this.targetBlockDevice = targetBlockDevice;
    }

    @Override
    public void init() throws IOException {
        targetBlockDevice.init();
    }

    @Override
    public int getBlockSize() {
        return targetBlockDevice.getBlockSize();
    }

    @Override
    public void read(long offset, ByteBuffer dest) throws IOException {
        // The offset is not scaled by the block size; dest is filled as the wrapped driver fills
        // it.
        targetBlockDevice.read(offset, dest);
    }

    @Override
    public void write(long offset, ByteBuffer src) throws IOException {
        targetBlockDevice.write(offset, src);
    }
}
