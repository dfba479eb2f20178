/*
 * Follows FAT12 cluster chains. The constructor takes the byte offsets of the chosen FATs from the
 * boot sector. getChain reads the table from the device and walks the 12-bit entries until it
 * reaches an end-of-chain value.
 */
package com.dortalia.fat12;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FAT12FileAllocationTable {
    // Entries 0xFF8 to 0xFFF all end a chain.
    private static final int FAT12_EOF_CLUSTER = 0xFF8;
    /**
     * FAT indexes whose offsets the constructor computes; here that is index 1 alone.
     */
    private int[] fatNumbers = new int[]{1};
    private BlockDeviceDriver blockDevice;
    private long[] fatOffset;

    FAT12FileAllocationTable(BlockDeviceDriver dev, Fat12BootSector bs) {
        this.blockDevice = dev;
        this.fatOffset = new long[fatNumbers.length];
        for (int i = 0; i < this.fatOffset.length; i++) {
            this.fatOffset[i] = bs.getFatOffset(this.fatNumbers[i]);
        }
    }

    public Long[] getChain(long startCluster) throws IOException {
        // A start cluster of 0 gives an empty chain.
        if (startCluster == 0) { // 0 and 1 are reserved, cluster numbering starts at 2
            return new Long[0];
        }

        List<Long> ret = new ArrayList<>();

        // Two blocks are read. With 512-byte blocks that is 1024 bytes, enough for entries up to
        // 681 (681*3/2+1 = 1022).
        ByteBuffer data = ByteBuffer.allocate(this.blockDevice.getBlockSize() * 2);
        data.order(ByteOrder.LITTLE_ENDIAN);
        // only the first FAT is read
        this.blockDevice.read(1, data);

        long cluster = startCluster;
        Set<Long> visited = new HashSet<>();
        do {
            // A cluster seen twice means a loop, so an exception is thrown instead of looping
            // forever.
            if (!visited.add(cluster)) {
                throw new IOException("cluster chain loops back to cluster " + cluster);
            }
            // Both bytes of the entry, at cluster*3/2 and the byte after it, must lie inside the
            // buffer.
            if (cluster < 0 || cluster * 3 / 2 + 1 >= data.limit()) {
                throw new IOException("cluster " + cluster + " is outside the FAT");
            }
            ret.add(cluster);

            cluster = getClusterAtFatIndex(data, (int) cluster);
        } while (cluster < FAT12_EOF_CLUSTER);

        return ret.toArray(new Long[0]);
    }

    private long getClusterAtFatIndex(ByteBuffer data, int index) {
        // Two 12-bit entries share three bytes. An even entry, for example 2 at bytes 3 and 4, is
        // byte 3 plus the low nibble of byte 4 as its high four bits.
        if (index % 2 == 0) {
            return ((data.get(index * 3 / 2 + 1) & 0xFF & 0x0F) << 8) + (data.get(index * 3 / 2) & 0xFF);
        } else {
            // An odd entry, for example 3 at bytes 4 and 5, is byte 5 shifted left by four plus
            // the high nibble of byte 4.
            return ((data.get(index * 3 / 2 + 1) & 0xFF) << 4) + ((data.get(index * 3 / 2) & 0xFF & 0xF0) >> 4);
        }
    }


}
