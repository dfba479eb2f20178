/*
 * Builds a FileSystemPartitionTable holding one FAT12 file system, read through a ByteBlockDevice
 * that wraps the driver.
 */
package com.dortalia.fat12;

import java.io.IOException;

public class FileSystemPartitionTableCreator implements PartitionTableFactory.PartitionTableCreator {

    @Override
    public PartitionTable read(BlockDeviceDriver blockDeviceDriver) throws IOException {
        try {
            // The null check comes first, so getBlockSize is never called on null.
            if (blockDeviceDriver == null || blockDeviceDriver.getBlockSize() == 0) {
                throw new IOException("BlockSize is null");
            } else {
                return new FileSystemPartitionTable(blockDeviceDriver, FileSystemFactory.createFileSystem(null,new ByteBlockDevice(blockDeviceDriver)));
            }
        } catch (IOException e) {
            // Every IOException, including the one thrown above, is printed here and not passed
            // on.
            e.printStackTrace();
        }
        // null means failure, so callers must check for it.
        return null;
    }

}
