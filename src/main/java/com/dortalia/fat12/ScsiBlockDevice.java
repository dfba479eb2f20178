package com.dortalia.fat12;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A SCSI disk behind USB mass-storage bulk-only transport: each command is a command block wrapper
 * sent out, an optional data phase, and a command status wrapper read back. Offsets are block
 * numbers (logical block addresses).
 */
public class ScsiBlockDevice implements BlockDeviceDriver {
    /**
     * Standard inquiry data is 36 bytes. It is a byte because ScsiInquiry takes its allocation
     * length as a byte.
     */
    private static final byte INQUIRY_LENGTH = 36;
    /**
     * Bulk-only transport fixes both wrapper sizes: 31 bytes for the command block wrapper and 13
     * for the status wrapper.
     */
    private static final int CBW_LENGTH = 31;
    private static final int CSW_LENGTH = 13;

    private final UsbCommunication usbCommunication;
    /**
     * Shared by every command, so transferCommand zeroes and clears it each time.
     */
    private final ByteBuffer outBuffer = ByteBuffer.allocate(CBW_LENGTH);
    private final ByteBuffer cswBuffer = ByteBuffer.allocate(CSW_LENGTH);
    private int blockSize;
    /**
     * Incremented before each send, so the first tag is 1.
     */
    private int tag;

    public ScsiBlockDevice(UsbCommunication usbCommunication) {
        this.usbCommunication = usbCommunication;
    }

    /**
     * INQUIRY, TEST UNIT READY, then READ CAPACITY for the block size.
     */
    @Override
    public void init() throws IOException {
        transferCommand(new ScsiInquiry(INQUIRY_LENGTH), ByteBuffer.allocate(INQUIRY_LENGTH));
        transferCommand(new ScsiTestUnitReady(), null);

        ByteBuffer capacity = ByteBuffer.allocate(8);
        transferCommand(new ScsiReadCapacity(), capacity);
        ((Buffer) capacity).rewind();
        // The rewind lets the response be read from byte 0 after the data phase has filled the
        // buffer.
        blockSize = ScsiReadCapacityResponse.read(capacity).getBlockLength();
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Fills dest from its position to its limit with the blocks from offset on; the position ends
     * at the limit.
     */
    @Override
    public void read(long offset, ByteBuffer dest) throws IOException {
        // Needs init first. Before it, blockSize is 0 and the block-count division in
        // ScsiReadWrite10 throws ArithmeticException.
        transferCommand(new ScsiReadWrite10(CommandBlockWrapper.Direction.IN, (int) offset, dest.remaining(), blockSize), dest);
    }

    @Override
    public void write(long offset, ByteBuffer src) throws IOException {
        transferCommand(new ScsiReadWrite10(CommandBlockWrapper.Direction.OUT, (int) offset, src.remaining(), blockSize), src);
    }

    /**
     * Sends the command, moves data from position to limit in its direction (a transfer of no
     * bytes ends the data phase early), then checks the status wrapper: a status other than 0 is
     * an IOException.
     */
    private void transferCommand(CommandBlockWrapper command, ByteBuffer data) throws IOException {
        // Zeroing keeps bytes a shorter command block leaves unwritten from carrying over from the
        // previous command.
        Arrays.fill(outBuffer.array(), (byte) 0);
        ((Buffer) outBuffer).clear();
        command.setTag(++tag);
        command.serialize(outBuffer);
        ((Buffer) outBuffer).clear();
        // The clear above makes all 31 bytes go out, whatever length serialize wrote.
        usbCommunication.bulkOutTransfer(outBuffer);

        if (command.getDirection() == CommandBlockWrapper.Direction.IN) {
            // This loops because one transfer may move only part of the buffer. data is used only
            // here, so it may be null only for a command with no data direction.
            while (data.hasRemaining() && usbCommunication.bulkInTransfer(data) > 0) { }
        } else if (command.getDirection() == CommandBlockWrapper.Direction.OUT) {
            while (data.hasRemaining() && usbCommunication.bulkOutTransfer(data) > 0) { }
        }

        ((Buffer) cswBuffer).clear();
        // The status wrapper is read even after a short data phase.
        usbCommunication.bulkInTransfer(cswBuffer);
        CommandStatusWrapper csw = CommandStatusWrapper.read(cswBuffer);
        if (csw.getStatus() != 0) {
            // Byte 15 is the opcode, the first command block byte. Signature, tag, length, flags,
            // LUN and block length take bytes 0 to 14.
            throw new IOException("command 0x" + Integer.toHexString(outBuffer.get(15) & 0xFF) + " failed, status " + csw.getStatus());
        }
    }
}
