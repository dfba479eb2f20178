package com.dortalia.fat12;

/**
 * The table of a device that holds one file system and no partitions.
 */
public class FileSystemPartitionTable implements PartitionTable {
    /**
     * The table has no entries, only the device and the one file system on it.
     */
    final BlockDeviceDriver blockDevice;
    final FileSystem fileSystem;

    public FileSystemPartitionTable(BlockDeviceDriver blockDevice, FileSystem fileSystem) {
        this.blockDevice = blockDevice;
        this.fileSystem = fileSystem;
    }
}
