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

    Fat12ClusterChain(long startCluster, BlockDeviceDriver dev, FAT12FileAllocationTable fat, Fat12BootSector bs) throws IOException {
        // An IOException from getChain (a looping or out-of-range chain, a failed read) reaches
        // the caller, so no object is created without a chain.
        try {
            this.blockDevice = dev;
            this.chain = fat.getChain(startCluster);
            this.clusterSize = bs.getBytesPerCluster();
            this.dataAreaOffset = bs.getDataAreaOffset();

            if (this.clusterSize == 0) {
                throw new IOException("clusterSize is 0");
            }
        } catch (IOException ex) {
            throw ex;
        }
    }

    void read(long offset, ByteBuffer dest) throws IOException {
        try {
            int len = dest.remaining();

            if (this.clusterSize == 0) {
                throw new IOException("clusterSize is zero");
            }

            // Example: offset 1536 with 512-byte clusters starts at chain index 3.
            long index = offset / this.clusterSize;
            // A partial first cluster is read whole, since the device reads whole blocks, and only its
            // bytes from offInCluster on are copied; the loop below then starts on a cluster boundary.
            if (offset % this.clusterSize != 0) {
                int offInCluster = (int) (offset % this.clusterSize);
                int toBeRead = Math.min(len, (int) (this.clusterSize - offInCluster));
                ByteBuffer cluster = ByteBuffer.allocate((int) this.clusterSize);
                this.blockDevice.read(getFileSystemOffset(this.chain[(int) index]), cluster);
                ((Buffer) cluster).limit(offInCluster + toBeRead).position(offInCluster);
                dest.put(cluster);
                index++;
                len -= toBeRead;
            }

            while (len > 0) {
                // The limit keeps each device read within one cluster.
                int toBeRead = (int) Math.min(this.clusterSize, len);
                ((Buffer) dest).limit(dest.position() + toBeRead);

                this.blockDevice.read(getFileSystemOffset(this.chain[(int) index]), dest);

                index++;
                len -= toBeRead;
            }
        } catch (IOException ex) {
            throw ex;
        }
    }

    void write(long offset, ByteBuffer src) throws IOException {
        try {
            int len = src.remaining();

            if (this.clusterSize == 0) {
                throw new IOException("clusterSize is zero");
            }

            long index = offset / this.clusterSize;
            // A partial first cluster is limited to its remaining bytes, so the loop below starts
            // on a cluster boundary. Example: offset 700, cluster 512 → offInCluster 188, at most
            // 324 bytes. The device writes whole blocks, so the cluster is read, those bytes are put
            // at offInCluster and the whole cluster is written back.
            if (offset %  this.clusterSize != 0) {
                int offInCluster = (int) (offset % this.clusterSize);
                int toBeWritten = Math.min(len, (int) (this.clusterSize - offInCluster));
                ByteBuffer cluster = ByteBuffer.allocate((int) this.clusterSize);
                this.blockDevice.read(getFileSystemOffset(this.chain[(int) index]), cluster);
                ((Buffer) src).limit(src.position() + toBeWritten);
                ((Buffer) cluster).position(offInCluster);
                cluster.put(src);
                ((Buffer) cluster).clear();
                this.blockDevice.write(getFileSystemOffset(this.chain[(int) index]), cluster);
                index++;
                len -= toBeWritten;
            }

            while (len > 0) {
                int toBeWritten = (int) Math.min(this.clusterSize, len);
                ((Buffer) src).limit(src.position() + toBeWritten);

                this.blockDevice.write(getFileSystemOffset(this.chain[(int) index]), src);

                index++;
                len -= toBeWritten;
            }
        } catch (IOException ex) {
            throw ex;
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
