/*
 * Always builds a Fat12FileSystem from the driver; the partition table entry is not used.
 */
package com.dortalia.fat12;

import java.io.IOException;

public class FileSystemFactory {

    public static FileSystem createFileSystem(PartitionTableEntry entry,BlockDeviceDriver deviceDriver) throws IOException {
        return Fat12FileSystem.read(deviceDriver);
    }
}
