/*
 * Stand-in for the pump handset, a device: a USB mass-storage device (bulk-only transport) that
 * implements UsbCommunication as the library's caller would hand it in. It builds a FAT12 volume
 * around one given file (512-byte blocks, 1 block per cluster, 1 reserved block, one FAT of 8
 * blocks at block 1, 128 root entries at block 9, the file from cluster 2 at block 0x11), parses
 * each command block wrapper and answers INQUIRY, TEST UNIT READY, READ CAPACITY(10), READ(10) and
 * WRITE(10) from and to that volume, each with a command status wrapper. A block range outside the
 * volume or any other command gets status 1 (failed).
 */
package com.dortalia.fat12;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StandInHandset implements UsbCommunication {
    public static final int BLOCK_SIZE = 512;
    public static final String VOLUME_LABEL = "HANDSET    ";
    private static final int FAT_BLOCKS = 8;
    private static final int ROOT_ENTRIES = 128;
    private static final int FAT_START = 1;
    private static final int ROOT_START = FAT_START + FAT_BLOCKS;
    private static final int DATA_START = ROOT_START + ROOT_ENTRIES * 32 / BLOCK_SIZE;
    private static final int CBW_SIGNATURE = 0x43425355;
    private static final int CSW_SIGNATURE = 0x53425355;

    private final byte[] volume;
    private final int blocks;
    private ByteBuffer dataIn;
    private ByteBuffer dataOut;
    private ByteBuffer status;
    private int tag;
    private int residue;
    private int writeBlock;

    /**
     * @param fileName the file's name and extension, e.g. "PDM.IBF" (8.3, stored upper-case)
     * @param file its bytes, in clusters 2, 3, ... chained in the FAT
     */
    public StandInHandset(String fileName, byte[] file) {
        int clusters = (file.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
        if ((clusters + 1) * 3 / 2 + 1 >= FAT_BLOCKS * BLOCK_SIZE) {
            throw new IllegalArgumentException("file does not fit the FAT: " + file.length + " bytes");
        }
        blocks = DATA_START + clusters;
        volume = new byte[blocks * BLOCK_SIZE];
        ByteBuffer v = ByteBuffer.wrap(volume).order(ByteOrder.LITTLE_ENDIAN);

        v.put(new byte[] {(byte) 0xEB, 0x3C, (byte) 0x90}).put(ascii("STANDIN ", 8));
        v.putShort(0x0B, (short) BLOCK_SIZE).put(0x0D, (byte) 1).putShort(0x0E, (short) FAT_START);
        v.put(0x10, (byte) 1).putShort(0x11, (short) ROOT_ENTRIES).putShort(0x13, (short) blocks);
        v.put(0x15, (byte) 0xF8).putShort(0x16, (short) FAT_BLOCKS);
        v.put(0x24, (byte) 0x80).put(0x26, (byte) 0x29).putInt(0x27, 0x20240101);
        v.position(0x2B);
        v.put(ascii(VOLUME_LABEL, 11)).put(ascii("FAT12", 8));
        v.putShort(0x1FE, (short) 0xAA55);

        setFatEntry(0, 0xFF8);
        setFatEntry(1, 0xFFF);
        for (int c = 2; c < clusters + 2; c++) {
            setFatEntry(c, c == clusters + 1 ? 0xFFF : c + 1);
        }

        int dot = fileName.lastIndexOf('.');
        String name = dot < 0 ? fileName : fileName.substring(0, dot);
        String extension = dot < 0 ? "" : fileName.substring(dot + 1);
        v.position(ROOT_START * BLOCK_SIZE);
        v.put(ascii(name.toUpperCase(), 8)).put(ascii(extension.toUpperCase(), 3)).put((byte) 0x20);
        v.putShort(ROOT_START * BLOCK_SIZE + 26, (short) (clusters == 0 ? 0 : 2));
        v.putInt(ROOT_START * BLOCK_SIZE + 28, file.length);
        System.arraycopy(file, 0, volume, DATA_START * BLOCK_SIZE, file.length);
    }

    /** Text padded with spaces (or cut) to length bytes. */
    private static byte[] ascii(String text, int length) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) ' ');
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, b, 0, Math.min(length, t.length));
        return b;
    }

    /** A 12-bit FAT entry: two entries share three bytes, the even one in the low bits. */
    private void setFatEntry(int cluster, int value) {
        int at = FAT_START * BLOCK_SIZE + cluster * 3 / 2;
        if (cluster % 2 == 0) {
            volume[at] = (byte) value;
            volume[at + 1] = (byte) ((volume[at + 1] & 0xF0) | ((value >> 8) & 0x0F));
        } else {
            volume[at] = (byte) ((volume[at] & 0x0F) | ((value << 4) & 0xF0));
            volume[at + 1] = (byte) (value >> 4);
        }
    }

    /**
     * A command block wrapper, or, after a WRITE(10) wrapper, its data. Moves src's position past
     * what it took.
     */
    @Override
    public int bulkOutTransfer(ByteBuffer src) throws IOException {
        if (dataOut != null) {
            int n = Math.min(src.remaining(), dataOut.remaining());
            src.get(dataOut.array(), dataOut.position(), n);
            dataOut.position(dataOut.position() + n);
            if (!dataOut.hasRemaining()) {
                finishWrite();
            }
            return n;
        }
        if (dataIn != null || status != null) {
            // Unlike a bulk-only device, which stalls its pipe on an out-of-phase wrapper, this
            // stub throws IOException.
            throw new IOException("the previous command is not finished");
        }
        if (src.remaining() != 31) {
            throw new IOException("not a command block wrapper: " + src.remaining() + " bytes");
        }
        ByteBuffer cbw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        cbw.put(src);
        if (cbw.getInt(0) != CBW_SIGNATURE) {
            throw new IOException("not a command block wrapper: bad signature");
        }
        // The direction flag at byte 12 and the LUN at byte 13 are ignored here, though a
        // bulk-only device routes the command by them.
        tag = cbw.getInt(4);
        int transferLength = cbw.getInt(8);
        ByteBuffer cb = ByteBuffer.wrap(cbw.array(), 15, 16).slice();
        int lba = cb.getInt(2);
        int count = cb.getShort(7) & 0xFFFF;
        switch (cb.get(0)) {
            case 0x12: // INQUIRY: direct-access, removable, SPC-2, standard data of 36 bytes
                ByteBuffer inquiry = ByteBuffer.allocate(36).put(new byte[] {0, (byte) 0x80, 4, 2, 31, 0, 0, 0});
                inquiry.put(ascii("STANDIN", 8)).put(ascii("FAT12 HANDSET", 16)).put(ascii("1.0", 4));
                respondIn(Arrays.copyOf(inquiry.array(), Math.min(36, cb.getShort(3) & 0xFFFF)), transferLength, 0);
                break;
            case 0x00: // TEST UNIT READY
                respondIn(new byte[0], transferLength, 0);
                break;
            case 0x25: // READ CAPACITY(10): last block address and block length, big-endian
                respondIn(ByteBuffer.allocate(8).putInt(blocks - 1).putInt(BLOCK_SIZE).array(), transferLength, 0);
                break;
            case 0x28: // READ(10)
                if (inVolume(lba, count)) {
                    respondIn(Arrays.copyOfRange(volume, lba * BLOCK_SIZE, (lba + count) * BLOCK_SIZE), transferLength, 0);
                } else {
                    respondIn(new byte[0], transferLength, 1);
                }
                break;
            case 0x2A: // WRITE(10): the data follows in bulk-out transfers
                writeBlock = inVolume(lba, count) && transferLength == count * BLOCK_SIZE ? lba : -1;
                dataOut = ByteBuffer.allocate(transferLength);
                if (transferLength == 0) {
                    finishWrite();
                }
                break;
            // REQUEST SENSE also fails here, so a failed command has no sense data, unlike a SCSI
            // device, which must answer it.
            default:
                respondIn(new byte[0], transferLength, 1);
        }
        return 31;
    }

    private boolean inVolume(int lba, int count) {
        return lba >= 0 && lba + count <= blocks;
    }

    private void finishWrite() {
        boolean ok = writeBlock >= 0;
        if (ok) {
            System.arraycopy(dataOut.array(), 0, volume, writeBlock * BLOCK_SIZE, dataOut.capacity());
        }
        setStatus(ok ? 0 : dataOut.capacity(), ok ? 0 : 1);
        dataOut = null;
    }

    /** Queues data for the host (at most transferLength bytes), then the status wrapper. */
    private void respondIn(byte[] data, int transferLength, int result) {
        int n = Math.min(data.length, transferLength);
        dataIn = transferLength == 0 ? null : ByteBuffer.wrap(data, 0, n);
        setStatus(transferLength - n, result);
    }

    private void setStatus(int residue, int result) {
        this.residue = residue;
        status = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        status.putInt(CSW_SIGNATURE).putInt(tag).putInt(residue).put((byte) result);
        status.flip();
    }

    /**
     * The data phase of the last command, then its status wrapper. A transfer that gets fewer bytes
     * than asked ends the data phase (a short packet). Moves dest's position past what it put.
     */
    @Override
    public int bulkInTransfer(ByteBuffer dest) throws IOException {
        ByteBuffer from = dataIn != null ? dataIn : status;
        if (from == null) {
            throw new IOException("nothing to send: no command");
        }
        int asked = dest.remaining();
        int n = Math.min(asked, from.remaining());
        dest.put(from.array(), from.position(), n);
        from.position(from.position() + n);
        if (from == dataIn && !from.hasRemaining() && (n < asked || residue == 0)) {
            dataIn = null;
        } else if (from == status && !from.hasRemaining()) {
            status = null;
        }
        return n;
    }
}
