// Stand-in (stubs/) for a device: the NFC insulin pen that the SDK reads.
package com.pelbera.digitalhealth.novopen.stubs;

import android.nfc.TagLostException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for an NFC insulin pen (a device). It keeps a system id, a firmware version, a clock
 * (seconds since it started) and a dose log of limited capacity, newest first. It answers the
 * APDUs a reader sends as an NFC Forum Type 4 tag (select the application, the capability
 * container and the NDEF file, READ BINARY, UPDATE BINARY) whose NDEF file carries IEEE 11073-20601
 * messages in "PHD" records: the association request, the configuration report, the MDS
 * attributes, the PM-store segment info, the transfer trigger and segment data events of up to 18
 * doses, with the reader's confirms and abort. Each reply is built from the request and this state.
 */
public class StandInPen {

    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] APPLICATION = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    private static final int CC_FILE = 0xE103;
    private static final int NDEF_FILE = 0xE104;
    /** Capability container: version 2.0, 255-byte reads and writes, NDEF file E1 04 of 1024 bytes. */
    private static final byte[] CAPABILITY_CONTAINER = {0x00, 0x0F, 0x20, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF,
            0x04, 0x06, (byte) 0xE1, 0x04, 0x04, 0x00, 0x00, 0x00};
    private static final int CONFIG_ID = 0x400A;
    private static final int PM_STORE = 0x0100;
    private static final int SEGMENT = 0;
    private static final int DOSES_PER_EVENT = 18;

    private final long systemId;
    private final String firmware;
    private final int capacity;
    private final List<byte[]> doses = new ArrayList<>();
    private final List<byte[]> otherObjects = new ArrayList<>();
    private int clock;
    private int apdusInField = Integer.MAX_VALUE;

    private final byte[] ndefFile = new byte[1024];
    private int selectedFile;
    private int invokeId;
    /** Index of the dose the next segment data event starts with; -1 when no transfer runs. */
    private int nextDose = -1;

    public StandInPen(long systemId, String firmware, int capacity) {
        this.systemId = systemId;
        this.firmware = firmware;
        this.capacity = capacity;
    }

    public long getSystemId() {
        return systemId;
    }

    /** Moves the pen's clock on. */
    public StandInPen passTime(int seconds) {
        clock += seconds;
        return this;
    }

    /** Logs a dose at the clock's time (units NaN for none); when the log is full the oldest goes. */
    public StandInPen dose(float units, int penStatus) {
        int insulin = Float.isNaN(units) ? 0x007FFFFF : 0xFF000000 | Math.round(units * 10); // FLOAT, exponent -1
        doses.add(0, new Out().u32(clock).u32(insulin).u16(0, penStatus).bytes());
        if (doses.size() > capacity) {
            doses.remove(capacity);
        }
        return this;
    }

    /** Lists one more object, of this class and handle and with two attributes of ids the SDK does not list, in the pen's configuration. */
    public StandInPen withObject(int objectClass, int handle) {
        otherObjects.add(new Out().u16(objectClass, handle).withAttributes(attribute(1, text("a")), attribute(2, text("b"))).bytes());
        return this;
    }

    /** The pen is taken from the reader after this many more APDUs; later ones find no tag. */
    public void leaveFieldAfter(int apdus) {
        apdusInField = apdus;
    }

    public byte[] transceive(byte[] apdu) throws TagLostException {
        if (apdusInField-- <= 0) {
            throw new TagLostException("Tag was lost.");
        }
        int offset = u16(apdu, 2);
        // Le 00 gives an empty read here, where ISO 7816 takes a short Le of 00 as 256 bytes.
        int length = apdu[4] & 0xFF;
        switch (apdu[1] & 0xFF) {
            case 0xA4:
                return select(apdu[2] == 0x04, Arrays.copyOfRange(apdu, 5, 5 + length));
            case 0xB0:
                byte[] file = selectedFile == CC_FILE ? CAPABILITY_CONTAINER : selectedFile == NDEF_FILE ? ndefFile : null;
                // A read past the file's end is zero-filled, or throws when the offset lies past
                // it, instead of returning an error status word.
                return file == null ? NOT_FOUND : new Out().add(Arrays.copyOfRange(file, offset, offset + length)).add(OK).bytes();
            case 0xD6:
                if (selectedFile != NDEF_FILE) {
                    return NOT_FOUND;
                }
                // A write past the 1024-byte file throws an index exception instead of returning
                // an error status word.
                System.arraycopy(apdu, 5, ndefFile, offset, length);
                onNdefWritten();
                return OK;
            default:
                return new byte[]{0x6D, 0x00};
        }
    }

    private byte[] select(boolean byName, byte[] name) {
        if (byName) {
            if (!Arrays.equals(name, APPLICATION)) {
                return NOT_FOUND;
            }
            // a new session: the pen offers its association request
            selectedFile = 0;
            invokeId = 0;
            nextDose = -1;
            writeRecord(0x80, associationRequest());
            return OK;
        }
        int file = u16(name, 0);
        if (file != CC_FILE && file != NDEF_FILE) {
            return NOT_FOUND;
        }
        selectedFile = file;
        return OK;
    }

    /** NLEN, then a short well-known record: D1 03 length "PHD", the PHD header and an APDU. */
    private void onNdefWritten() {
        int nlen = u16(ndefFile, 0);
        if (nlen < 7 || ndefFile[3] != 3 || ndefFile[5] != 'P' || ndefFile[6] != 'H' || ndefFile[7] != 'D') {
            return; // not a PHD message, e.g. the empty record the reader leaves after a read
        }
        int header = ndefFile[8] & 0xFF;
        byte[] reply = answer(Arrays.copyOfRange(ndefFile, 9, 2 + nlen));
        // the reply carries the count that follows the request's
        writeRecord(0x80 | ((header + 1) & 0x0F), reply);
    }

    private void writeRecord(int phdHeader, byte[] apdu) {
        byte[] message = new Out().u16(7 + apdu.length).add(new byte[]{(byte) 0xD1, 0x03, (byte) (1 + apdu.length), 'P', 'H', 'D', (byte) phdHeader})
                .add(apdu).bytes();
        System.arraycopy(message, 0, ndefFile, 0, message.length);
    }

    /** The APDU the pen sends back; none (an empty PHD record) when it has nothing to say. */
    private byte[] answer(byte[] apdu) {
        if (apdu.length == 0) {
            return segmentDataEvent(); // the reader polls
        }
        if (u16(apdu, 0) == 0xE300) {
            return u16(apdu, 4) == 3 ? configurationReport() : new byte[0]; // accepted with unknown configuration
        }
        int invoke = u16(apdu, 6);
        int choice = u16(apdu, 8);
        if (choice == 0x0103) {
            return mdsAttributes(invoke);
        } else if (choice == 0x0107 && u16(apdu, 14) == 0x0C0D) {
            return segmentInfo(invoke);
        } else if (choice == 0x0107 && u16(apdu, 14) == 0x0C1C) {
            return triggerTransfer(invoke, u16(apdu, 18));
        } else if (choice == 0x0201 && u16(apdu, 18) == 0x0D21) {
            // the reader confirms a segment data event (or aborts the transfer)
            ByteBuffer result = ByteBuffer.wrap(apdu);
            nextDose = (apdu[33] & 0x08) != 0 ? -1 : result.getInt(24) + result.getInt(28);
            return segmentDataEvent();
        }
        return new byte[0];
    }

    private byte[] associationRequest() {
        Out protocol = new Out().u32(0x80000000).u16(0x8000).u32(0x80000000).u32(0) // version, MDER, nomenclature, units
                .u32(0x00800000) // an agent
                .withLength(new Out().u32((int) (systemId >>> 32)).u32((int) systemId))
                .u16(CONFIG_ID).u32(0x00010100).u16(0, 0); // data request modes, no options
        Out request = new Out().u32(0x80000000).u16(1).withLength(new Out().u16(0x5079).withLength(protocol));
        return new Out().u16(0xE200).withLength(request).bytes();
    }

    private byte[] configurationReport() {
        Out pmStore = new Out().u16(61, PM_STORE).withAttributes(
                attribute(0x0A4D, new Out().u16(0x0800)), // PM-store capabilities
                attribute(0x0943, new Out().u16(1)), // sample algorithm
                attribute(0x0941, new Out().u32(capacity)),
                attribute(0x0944, new Out().u32(doses.size())),
                attribute(0x0953, new Out().u16(1)), // operational state
                attribute(0x0951, new Out().u16(1)), // one segment
                attribute(0x0A57, new Out().withLength(new Out().add("Insulin".getBytes(StandardCharsets.US_ASCII)))));
        Out insulin = new Out().u16(6, 2).withAttributes(attribute(0x0996, new Out().u16(0x1560))); // unit: IU
        Out objects = new Out().add(pmStore.bytes()).add(insulin.bytes());
        otherObjects.forEach(objects::add);
        Out config = new Out().u16(CONFIG_ID, 2 + otherObjects.size()).withLength(objects);
        return presentation(invokeId, 0x0101, new Out().u16(0).u32(clock).u16(0x0D1C).withLength(config));
    }

    private byte[] mdsAttributes(int invoke) {
        Out model = new Out().withLength(text("Stand-in")).withLength(text("PEN-001 insulin pen"));
        Out specification = new Out().u16(4).withLength(new Out()
                .u16(1, 0).withLength(text(Long.toHexString(systemId)))
                .u16(2, 0).withLength(text("PEN-001"))
                .u16(3, 0).withLength(text("A"))
                .u16(4, 0).withLength(text(firmware)));
        Out attributes = new Out().withAttributes(
                attribute(0x0928, model),
                attribute(0x092D, specification),
                attribute(0x098F, new Out().u32(clock)));
        return presentation(invoke, 0x0203, new Out().u16(0).add(attributes.bytes()));
    }

    private byte[] segmentInfo(int invoke) {
        Out segment = new Out().u16(SEGMENT).withAttributes(
                attribute(0x0922, new Out().u16(SEGMENT)),
                attribute(0x097B, new Out().u32(doses.size())));
        Out segments = new Out().u16(1).withLength(segment);
        return presentation(invoke, 0x0207, new Out().u16(PM_STORE, 0x0C0D).withLength(segments));
    }

    private byte[] triggerTransfer(int invoke, int segment) {
        int code = segment != SEGMENT ? 1 : doses.isEmpty() ? 3 : 0; // 1: no such segment, 3: segment empty
        nextDose = code == 0 ? 0 : -1;
        return presentation(invoke, 0x0207, new Out().u16(PM_STORE, 0x0C1C).withLength(new Out().u16(segment, code)));
    }

    private byte[] segmentDataEvent() {
        if (nextDose < 0 || nextDose >= doses.size()) {
            nextDose = -1;
            return new byte[0];
        }
        int count = Math.min(DOSES_PER_EVENT, doses.size() - nextDose);
        Out entries = new Out();
        doses.subList(nextDose, nextDose + count).forEach(entries::add);
        int status = (nextDose == 0 ? 0x8000 : 0) | (nextDose + count == doses.size() ? 0x4000 : 0); // first, last
        Out event = new Out().u16(SEGMENT).u32(nextDose).u32(count).u16(status).withLength(entries);
        return presentation(++invokeId, 0x0101, new Out().u16(PM_STORE).u32(clock).u16(0x0D21).withLength(event));
    }

    /** A data APDU: E7 00, its length, the octet string length, invoke id, choice, choice length. */
    private static byte[] presentation(int invoke, int choice, Out body) {
        Out data = new Out().u16(invoke, choice).withLength(body);
        return new Out().u16(0xE700).withLength(new Out().withLength(data)).bytes();
    }

    private static Out attribute(int id, Out value) {
        return new Out().u16(id).withLength(value);
    }

    private static Out text(String text) {
        return new Out().add(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static int u16(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    /** Big-endian writer. */
    private static final class Out {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Out u16(int... values) {
            for (int value : values) {
                out.write(value >> 8);
                out.write(value);
            }
            return this;
        }

        Out u32(int value) {
            return u16(value >>> 16, value & 0xFFFF);
        }

        Out add(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        Out withLength(Out inner) {
            byte[] bytes = inner.bytes();
            return u16(bytes.length).add(bytes);
        }

        /** An attribute list: count, length, then the attributes. */
        Out withAttributes(Out... attributes) {
            Out list = new Out();
            for (Out attribute : attributes) {
                list.add(attribute.bytes());
            }
            return u16(attributes.length).withLength(list);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
