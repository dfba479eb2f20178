/*
 * Mounts a FAT12 volume. The only way to build one is read: it reads the first 1024 bytes, parses
 * the boot sector and builds the FAT. Sizes come from the boot sector of the instance, for example
 * 2880 sectors × 512 bytes give a capacity of 1,474,560.
 */
package com.dortalia.fat12;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The static fields hold the device, boot sector and FAT of the volume read last, for callers; each
 * instance reports from its own volume's boot sector.
 */
public class Fat12FileSystem implements FileSystem {
    public static BlockDeviceDriver blockDevice;
    public static Fat12BootSector bootSector;
    public static FAT12FileAllocationTable fat;
    private final Fat12BootSector volumeBootSector;

    private Fat12FileSystem(BlockDeviceDriver blockDevice) throws IOException {
        // 1024 bytes is two 512-byte blocks, and the length must be a multiple of the device block
        // size.
        ByteBuffer bb = ByteBuffer.allocate(1024);
        blockDevice.read(0, bb);

        Fat12FileSystem.blockDevice = blockDevice;
        this.volumeBootSector = Fat12BootSector.read(bb);
        Fat12FileSystem.bootSector = this.volumeBootSector;
        Fat12FileSystem.fat = new FAT12FileAllocationTable(Fat12FileSystem.blockDevice, Fat12FileSystem.bootSector);
    }

    public static Fat12FileSystem read(BlockDeviceDriver blockDevice) throws IOException {
        return new Fat12FileSystem(blockDevice);
    }

    @Override
    public String getVolumeLabel() {
        return volumeBootSector.getVolumeLabel();
    }

    @Override
    public UsbFile getRootDirectory() {
        return null;
    }

    @Override
    public long getCapacity() {
        return volumeBootSector.getTotalNumberOfSectors() * volumeBootSector.getBytesPerSector();
    }

    @Override
    public long getOccupiedSpace() {
        // Since getFreeSpace gives 0, this equals getCapacity.
        return this.getCapacity() - this.getFreeSpace();
    }

    @Override
    public long getFreeSpace() {
        return 0;
    }

    @Override
    public int getChunkSize() {
        return volumeBootSector.getBytesPerCluster();
    }

    @Override
    public int getType() {
        return 0;
    }


}
