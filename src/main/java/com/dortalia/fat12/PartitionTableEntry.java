package com.dortalia.fat12;

/**
 * One partition of a PartitionTable; a volume without a partition table has none.
 */
public interface PartitionTableEntry {
}
