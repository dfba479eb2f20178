package com.dortalia.fat12;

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

    /** Rewrites cluster 4's FAT entry (bytes 6 and 7 of the FAT) through WRITE(10). */
    private static void setClusterFourNext(BlockDeviceDriver device, int next) throws IOException {
        ByteBuffer fat = ByteBuffer.allocate(1024);
        device.read(1, fat);
        fat.put(6, (byte) next).put(7, (byte) ((fat.get(7) & 0xF0) | (next >> 8)));
        fat.clear();
        device.write(1, fat);
    }

    @Test
    public void loopingChainAndChainOutsideTheFatFail() throws Exception {
        BlockDeviceDriver device = BlockDeviceDriverFactory.createBlockDevice(new StandInHandset("PDM.IBF", FILE));
        mount(device);

        setClusterFourNext(device, 2);
        assertChainFails("loops back to cluster 2");
        setClusterFourNext(device, 0x700);
        assertChainFails("cluster 1792 is outside the FAT");
    }

    private static void assertChainFails(String message) {
        try {
            Fat12FileSystem.fat.getChain(2);
            fail("chain read");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    @Test
    public void failingCommandStatusIsAnIOException() throws Exception {
        BlockDeviceDriver device = BlockDeviceDriverFactory.createBlockDevice(new StandInHandset("PDM.IBF", FILE));
        device.init();
        try {
            device.read(0x11 + 3, ByteBuffer.allocate(512));
            fail("read past the last block");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("status 1"));
        }
    }
}
