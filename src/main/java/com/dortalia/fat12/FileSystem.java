package com.dortalia.fat12;

/**
 * This interface defines functions which a filesystem implementation should define
 */
public interface FileSystem {
    /**
     * The label of this file system. Not null. Max 11 characters.
     */
    String getVolumeLabel();

    /**
     * The root directory of the file system.
     */
    UsbFile getRootDirectory();

    /**
     * The capacity of the file system, in bytes.
     */
    long getCapacity();

    /**
     * The occupied space, in bytes.
     */
    long getOccupiedSpace();

    /**
     * The free space, in bytes.
     */
    long getFreeSpace();

    /**
     * The size of a single chunk, in bytes.
     */
    int getChunkSize();

    /**
     * Returns the file system type.
     *
     * @return the file system type
     */
    int getType();
}
