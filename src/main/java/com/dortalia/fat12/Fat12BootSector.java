/*
 * Parses the boot sector fields of a FAT12 volume from a little-endian buffer at fixed byte
 * offsets. Instances come only from read. From the fields it derives the cluster size and the byte
 * offset of each FAT.
 */
package com.dortalia.fat12;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Fat12BootSector {
    /**
     * These are byte positions inside the boot sector, as the FAT layout defines them.
     */
    private static final int BYTES_PER_SECTOR_OFF = 0x0B;
    private static final int SECTORS_PER_CLUSTER_OFF = 0x0D;
    private static final int RESERVED_COUNT_OFF = 0x0E;
    private static final int FAT_COUNT_OFF = 0x10;
    private static final int MAX_ROOT_DIR_ENTRIES_OFF = 0x11;
    private static final int TOTAL_SECTORS_OFF = 0x13;
    private static final int SECTORS_PER_FAT_OFF = 0x16;
    /**
     * The 11-byte volume label in the extended boot record.
     */
    private static final int VOLUME_LABEL_OFF = 0x2B;

    private short bytesPerSector;
    private byte sectorsPerCluster;
    private short reservedSectors;
    private byte fatCount;
    private long sectorsPerFat;
    private short rootDirEntries;
    private long totalNumberOfSectors;
    private String volumeLabel;

    private Fat12BootSector() {}

    static Fat12BootSector read(ByteBuffer data) {
        Fat12BootSector ret = new Fat12BootSector();

        // This changes the byte order of the caller's buffer, and the change stays after read
        // returns.
        data.order(ByteOrder.LITTLE_ENDIAN); // all integers are stored in little endian as it seems

        // The reads are absolute, so the position of the buffer is not moved.
        ret.bytesPerSector = data.getShort(BYTES_PER_SECTOR_OFF);
        ret.sectorsPerCluster = data.get(SECTORS_PER_CLUSTER_OFF);
        ret.reservedSectors = data.getShort(RESERVED_COUNT_OFF);
        ret.fatCount = data.get(FAT_COUNT_OFF);
        ret.rootDirEntries = data.getShort(MAX_ROOT_DIR_ENTRIES_OFF);
        ret.totalNumberOfSectors = data.getShort(TOTAL_SECTORS_OFF);
        ret.sectorsPerFat = data.getShort(SECTORS_PER_FAT_OFF);

        StringBuilder label = new StringBuilder();
        // The label is at most 11 bytes and stops at the first zero byte; padding spaces are kept.
        for (int i = 0; i < 11; i++) {
            byte b = data.get(VOLUME_LABEL_OFF + i);
            if (b == 0) {
                break;
            }
            label.append((char) b);
        }
        ret.volumeLabel = label.toString();

        return ret;
    }

    short getBytesPerSector() {
        return bytesPerSector;
    }

    byte getSectorsPerCluster() {
        return sectorsPerCluster;
    }

    short getReservedSectors() {
        return reservedSectors;
    }

    byte getFatCount() {
        return fatCount;
    }

    long getTotalNumberOfSectors() {
        return totalNumberOfSectors;
    }

    long getSectorsPerFat() {
        return sectorsPerFat;
    }

    int getBytesPerCluster() {
        // For example, 1 sector per cluster × 512 bytes gives 512.
        return this.sectorsPerCluster * this.bytesPerSector;
    }

    long getFatOffset(int fatIndex) {
        // With 512-byte sectors, 1 reserved sector and 9 sectors per FAT, FAT 0 starts at 512 and
        // FAT 1 at 512 × (1 + 9) = 5120.
        return this.getBytesPerSector() * (this.getReservedSectors() + fatIndex * this.getSectorsPerFat());
    }

    String getVolumeLabel() {
        return volumeLabel;
    }

    long getDataAreaOffset() {
        // fixed offset, not computed from the boot sector fields
        return 0x11;
    }
}
