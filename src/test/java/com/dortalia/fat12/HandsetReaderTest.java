/*
 * Tests FAT12 reading against a StandInHandset that holds one 1300-byte file. mount runs the
 * device and partition steps, and setNext edits the FAT on the device itself. fileChain builds the
 * file's chain from the static fields of Fat12FileSystem, so mount must run first in each test.
 * assertFails checks that an IOException's message contains the expected text.
 */
package com.dortalia.fat12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HandsetReaderTest {

    /** 1300 bytes: three clusters, the last one partly used. */
    private static final byte[] FILE = new byte[1300];

    static {
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) (i * 7 + i / 256);
        }
    }

    /** The chain the program runs: USB device, block device, partition table, FAT12 file system. */
    private static void mount(BlockDeviceDriver device) throws IOException {
        device.init();
        new FileSystemPartitionTableCreator().read(device);
    }

    /** Rewrites a cluster's 12-bit FAT entry (its three shared bytes) through WRITE(10). */
    private static void setNext(BlockDeviceDriver device, int cluster, int next) throws IOException {
        ByteBuffer fat = ByteBuffer.allocate(1024);
        device.read(1, fat);
        // Entry n starts at byte n*3/2. For example, cluster 4 starts at byte 6 and uses the low
        // 12 bits of bytes 6 and 7, while cluster 5 starts at byte 7 and uses the high 12 bits.
        int at = cluster * 3 / 2, pair = (fat.get(at) & 0xFF) | (fat.get(at + 1) & 0xFF) << 8;
        pair = cluster % 2 == 0 ? (pair & 0xF000) | next : (pair & 0x000F) | next << 4;
        fat.put(at, (byte) pair).put(at + 1, (byte) (pair >> 8));
        // Resets position and limit, so the write takes the full 1024 bytes from the start,
        // wherever the read left them.
        fat.clear();
        device.write(1, fat);
    }

    private static Fat12ClusterChain fileChain() throws IOException {
        return new Fat12ClusterChain(2, Fat12FileSystem.blockDevice, Fat12FileSystem.fat, Fat12FileSystem.bootSector);
    }

    @Test
    public void chainEndsAtAnyEndMarkerAndLoopingOrOutsideChainsFail() throws Exception {
        BlockDeviceDriver device = BlockDeviceDriverFactory.createBlockDevice(new StandInHandset("PDM.IBF", FILE));
        mount(device);

        // 0xFF8 is one of the end markers, so the chain stops after three clusters.
        setNext(device, 4, 0xFF8);
        assertArrayEquals(new Long[] {2L, 3L, 4L}, Fat12FileSystem.fat.getChain(2));
        setNext(device, 4, 2);
        assertFails("loops back to cluster 2", HandsetReaderTest::fileChain);
        setNext(device, 4, 0x700);
        assertFails("cluster 1792 is outside the FAT", HandsetReaderTest::fileChain);
    }

    @Test
    public void failingCommandStatusIsAnIOException() throws Exception {
        BlockDeviceDriver device = BlockDeviceDriverFactory.createBlockDevice(new StandInHandset("PDM.IBF", FILE));
        mount(device);
        assertFails("status 1", () -> device.read(0x11 + 3, ByteBuffer.allocate(512))); // past the last block

        setNext(device, 4, 5); // the file's chain reaches past the last block, too
        // 0xFFF ends the chain at cluster 5, so reading the whole chain reaches past the device's
        // last block.
        setNext(device, 5, 0xFFF);
        Fat12ClusterChain chain = fileChain();
        assertFails("status 1", () -> chain.read(0, ByteBuffer.allocate((int) chain.getLength())));
    }

    private interface DeviceCall {
        void call() throws IOException;
    }

    private static void assertFails(String message, DeviceCall call) {
        try {
            call.call();
            fail("no IOException");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }
}
