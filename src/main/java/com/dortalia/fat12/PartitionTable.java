package com.dortalia.fat12;

/**
 * What a PartitionTableFactory.PartitionTableCreator reads from a block device.
 */
public interface PartitionTable {
}
