/*
 * Round-trips commands through RequestFrame, Segment and ResponseFrame. A request wraps a command
 * as a leading 2, the total length, a 0, the command, a trailing 3 and a two-byte CRC over
 * everything before it. It then hands that out as segments of at most 20 bytes, each with one
 * header byte. A response frame rebuilds the frame by appending segments in order, and
 * extractPayload checks the CRC and the status byte in command[1], returning null and setting an
 * error when either check fails.
 */
package com.fenvevik.devicesync.connection.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvevik.devicesync.connection.checksum.Crc16Calculator;
import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.enumeration.PacketType;

import java.util.Arrays;

import org.junit.Test;

public class FrameTest {

    /** A command of n bytes whose second byte (the reply's status byte) is {@code status}. */
    private static byte[] command(int n, int status) {
        // Each byte gets a distinct value (0x10 + i) so that any dropped or reordered byte shows
        // up in the comparison, and byte 1 is then overwritten with the status.
        byte[] command = new byte[n];
        for (int i = 0; i < n; i++) {
            command[i] = (byte) (0x10 + i);
        }
        command[1] = (byte) status;
        return command;
    }

    /**
     * Feeds every segment of a request, in order, into a fresh response frame as if the device had
     * echoed it, and checks each segment on the way.
     */
    private static ResponseFrame reassemble(RequestFrame sent) {
        ResponseFrame frame = new ResponseFrame(null);
        for (Segment segment = sent.nextSegment(); segment != null; segment = sent.nextSegment()) {
            assertTrue(segment.isValid());
            frame.appendSegment(segment);
        }
        return frame;
    }

    @Test
    public void requestFrameWrapsTheCommandAndSplitsItIntoSegments() {
        RequestFrame small = new RequestFrame(new byte[] {4, 6, 0x11, 0x22});
        byte[] payload = small.getPayload();
        // A 4-byte command frames to 10 bytes: 8 bytes of framing plus command, then the CRC. Its
        // single segment is 11 bytes, one header byte followed by those 10.
        assertArrayEquals(new byte[] {2, 10, 0, 4, 6, 0x11, 0x22, 3}, Arrays.copyOf(payload, 8));
        assertArrayEquals(new Crc16Calculator().computeCrc(Arrays.copyOf(payload, 8)), Arrays.copyOfRange(payload, 8, 10));
        assertTrue(small.isComplete());
        Segment only = small.nextSegment();
        // Header 1 marks a begin segment that is also the last one.
        assertEquals(1, only.getData()[0]);
        assertEquals(11, only.getData().length);
        assertNull(small.nextSegment());

        // A 20-byte command frames to 26 bytes. The first segment takes 19 of them after a header
        // of 2 (20 bytes in all), and the second takes the remaining 7 after a header of 0x41 (8
        // bytes in all).
        RequestFrame large = new RequestFrame(command(20, 6));
        Segment first = large.nextSegment();
        Segment second = large.nextSegment();
        assertNull(large.nextSegment());
        assertEquals(PacketType.BEGIN_SEQUENCE, first.getType());
        assertEquals(2, first.getData()[0]);
        assertEquals(20, first.getData().length);
        assertEquals(PacketType.TRANSFER, second.getType());
        assertEquals(0x41, second.getData()[0]);
        assertEquals(8, second.getData().length);
        // rewind resets the segment cursor so the same segments can be sent again, starting with
        // an equal first one.
        large.rewind();
        assertEquals(first, large.nextSegment());

        // A 13-byte command frames to 19 bytes, which fill one segment exactly.
        RequestFrame exact = new RequestFrame(command(13, 6));
        // 13 + 6 = 19 framed bytes fill exactly one 20-byte segment, so there is no second
        // segment.
        assertEquals(1, exact.nextSegment().getData()[0]);
        assertNull(exact.nextSegment());
    }

    @Test
    public void responseFrameReassemblesSegmentsAndChecksCrcAndStatus() throws Exception {
        byte[] command = command(20, 0x06);
        ResponseFrame frame = reassemble(new RequestFrame(command));
        assertTrue(frame.sequenceMatches());
        // The extracted payload drops the first two command bytes, including the status byte,
        // leaving command[2..20), which is 18 bytes.
        assertArrayEquals(Arrays.copyOfRange(command, 2, 20), frame.extractPayload(frame.getPayload()));

        ResponseFrame partial = new ResponseFrame(null);
        // Only the begin segment is appended, so the sequence is incomplete.
        partial.appendSegment(new RequestFrame(command).nextSegment());
        assertFalse(partial.sequenceMatches());

        byte[] corrupt = new RequestFrame(command).getPayload().clone();
        // Flipping one bit inside the command area breaks the CRC, so extraction gives null and
        // OPERATION_FAILED.
        corrupt[10] ^= 1;
        ResponseFrame bad = new ResponseFrame(corrupt);
        assertNull(bad.extractPayload(corrupt));
        assertEquals(OneTouchError.OPERATION_FAILED, bad.getError());

        // Status 0x09 is reported as INVALID_PARAMETER. The CRC is valid here, so only the status
        // causes the refusal.
        ResponseFrame refused = reassemble(new RequestFrame(command(4, 0x09)));
        assertNull(refused.extractPayload(refused.getPayload()));
        assertEquals(OneTouchError.INVALID_PARAMETER, refused.getError());

        // Status 0x05 falls back to the generic OPERATION_FAILED.
        ResponseFrame unknown = reassemble(new RequestFrame(command(4, 0x05)));
        assertNull(unknown.extractPayload(unknown.getPayload()));
        assertEquals(OneTouchError.OPERATION_FAILED, unknown.getError());
    }

    @Test
    public void segmentHeadersGiveTypeSequenceAndReply() {
        // A lone header byte 0x81 reads as ACKNOWLEDGE and 0xC1 as NOT_ACKNOWLEDGE, but a segment
        // with no data is not valid.
        Segment ack = new Segment(new byte[] {(byte) 0x81});
        assertEquals(PacketType.ACKNOWLEDGE, ack.getType());
        assertFalse(ack.isValid());
        assertEquals(PacketType.NOT_ACKNOWLEDGE, new Segment(new byte[] {(byte) 0xC1}).getType());

        Segment transfer = new Segment(new byte[] {0x43, 1, 2});
        assertTrue(transfer.isValid());
        // getHeader gives the one-byte header of the reply to this segment: 0x43 yields 0x83.
        assertArrayEquals(new byte[] {(byte) 0x83}, transfer.getHeader());

        // A begin segment that announces more segments must be full.
        assertFalse(new Segment(new byte[] {0x02, 1, 2}).isValid());
        assertTrue(new Segment(new byte[] {0x01, 1, 2}).isValid());
        // Rejected: 21 bytes is one more than the largest segment a request frame produces.
        assertFalse(new Segment(new byte[21]).isValid());
    }
}
