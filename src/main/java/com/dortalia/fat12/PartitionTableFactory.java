package com.dortalia.fat12;

import java.io.IOException;

/**
 * Has no members of its own; it only groups the creator interface.
 */
public class PartitionTableFactory {

    /**
     * Reads a partition table from an initialized block device.
     */
    public interface PartitionTableCreator {
        PartitionTable read(BlockDeviceDriver blockDevice) throws IOException;
    }
}
