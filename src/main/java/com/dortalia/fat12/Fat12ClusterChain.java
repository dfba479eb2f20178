package com.dortalia.fat12;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Reads and writes a file's bytes through its cluster chain, one cluster at a time.
 */
class Fat12ClusterChain {
    private BlockDeviceDriver blockDevice;
    private Long[] chain;
    private long clusterSize;
    private long dataAreaOffset;

    Fat12ClusterChain(long startCluster, BlockDeviceDriver dev, FAT12FileAllocationTable fat, Fat12BootSector bs) {
        // An IOException here is only printed; the object is still created, with chain left null
        // if getChain threw.
        try {
            this.blockDevice = dev;
            this.chain = fat.getChain(startCluster);
            this.clusterSize = bs.getBytesPerCluster();
            this.dataAreaOffset = bs.getDataAreaOffset();

            if (this.clusterSize == 0) {
                throw new IOException("clusterSize is 0");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    void read(long offset, ByteBuffer dest) {
        try {
            int len = dest.remaining();

            if (this.clusterSize == 0) {
                throw new IOException("clusterSize is zero");
            }

            // Example: offset 1536 with 512-byte clusters starts at chain index 3.
            long index = offset / this.clusterSize;
            while (len > 0) {
                // The limit keeps each device read within one cluster.
                int toBeRead = (int) Math.min(this.clusterSize, len);
                ((Buffer) dest).limit(dest.position() + toBeRead);

                this.blockDevice.read(getFileSystemOffset(this.chain[(int) index]), dest);

                index++;
                len -= toBeRead;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    void write(long offset, ByteBuffer dest) throws IOException {
        try {
            int len = dest.remaining();

            if (this.clusterSize == 0) {
                throw new IOException("clusterSize is zero");
            }

            long index = offset / this.clusterSize;
            // A partial first cluster is limited to its remaining bytes, so the loop below starts
            // on a cluster boundary. Example: offset 700, cluster 512 → offInCluster 188, at most
            // 324 bytes.
            if (offset %  this.clusterSize != 0) {
                int offInCluster = (int) (offset % this.clusterSize);
                int toBeWritten = Math.min(len, (int) (this.clusterSize - offInCluster));
                ((Buffer) dest).limit(dest.position() + toBeWritten);
                this.blockDevice.write(getFileSystemOffset(this.chain[(int) index]), dest);
                index++;
                len -= toBeWritten;
            }

            while (len > 0) {
                int toBeWritten = (int) Math.min(this.clusterSize, len);
                ((Buffer) dest).limit(dest.position() + toBeWritten);

                this.blockDevice.write(getFileSystemOffset(this.chain[(int) index]), dest);

                index++;
                len -= toBeWritten;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cluster numbering starts at 2; cluster 5 gives 0x11 + 3 = 0x14.
     */
    private long getFileSystemOffset(long cluster) {
        return this.dataAreaOffset + cluster - 2;
    }

    int getClusters() {
        return this.chain.length;
    }

    /**
     * Always a whole number of clusters: 3 clusters of 512 bytes → 1536.
     */
    long getLength() {
        return this.chain.length * this.clusterSize;
    }
}
