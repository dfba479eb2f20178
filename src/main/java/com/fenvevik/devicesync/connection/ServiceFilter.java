package com.fenvevik.devicesync.connection;

import com.fenvevik.devicesync.b.StringKey;
import com.fenvevik.devicesync.model.DeviceScanFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * This class does the match between SIG UUID service filter of connected device and SIG UUIDs from
 * Bluetooth advertisements.
 * It parses the 16-bit and 128-bit service UUIDs of an advertisement.
 */
public class ServiceFilter {

    /**
     * Returns true if one or more of the DeviceScanFilter SIG UUID filters match the
     * byte[] data.
     * For the serial device UUID, the advertisement flags are checked instead.
     *
     * @param scanRecord
     *            The bytes as received by the scan callback.
     * @param filter
     *            The filter to match with the scanRecord bytes.
     * @return true if the filter has no uuids or one or more of the filter's uuid SIG filters
     *         match the scanRecord.
     */
    public static boolean matchesAnyServiceUuid(byte[] scanRecord, DeviceScanFilter filter) {
        // Overwritten for each filter UUID. The loop stops at the first match, so the result comes
        // from that UUID or the last one tried.
        boolean hadMatch = false;

        // pre-parse the advertisement so we can check the services
        AdvertisementParser advertisementParser = new AdvertisementParser();
        // Parsed before the null check, so scanRecord is read even when the filter has no UUIDs.
        advertisementParser.parse(scanRecord);

        final List<UUID> uuids = filter.getServiceUuids();

        if (uuids == null) {
            // No SIG Uuid filter, so return true
            return true;
        }

        for (UUID uuid : uuids) {
            // Compared by reference, so only that exact instance takes the flags branch. It
            // matches when either of the two low bits of the first flags byte is set.
            if (uuid == ServiceUuids.serialUuid) {
                // check the "serial number flag" advertisement data
                hadMatch = advertisementParser.getFlags().length > 0
                        && (advertisementParser.getFlags()[0] & 3) > 0;
            } else {
                // check the service uuids
                hadMatch = advertisementParser.getServiceUuids() != null
                        && advertisementParser.getServiceUuids().contains(uuid);
            }

            if (hadMatch) {
                break;
            }
        }
        return hadMatch;
    }

    /**
     * Parses the fields of a Bluetooth LE advertisement.
     */
    private static class AdvertisementParser {
        /**
         * Defaults are empty rather than null, so the getters never return null.
         */
        private List<UUID> serviceUuids = Collections.emptyList();
        private byte[] flags = new byte[0];
        private byte[] appearance = new byte[0];
        private byte[] manufacturerData = new byte[0];

        public List<UUID> getServiceUuids() {
            return serviceUuids;
        }

        public void parse(byte[] scanRecord) {
            int i = 0;

            List<UUID> uuids = new ArrayList<UUID>();
            // Parsing stops once fewer than three bytes remain, since a field needs a length byte,
            // a type byte and data.
            while (i < scanRecord.length - 2) {
                // length of the field, including the type byte
                int len = scanRecord[i++] & 0xFF;

                if (len == 0) {
                    // zero length, so done processing
                    break;
                }

                // len counts the type byte plus the data, so a field spans len bytes after its
                // length byte.
                if (len > scanRecord.length - i) {
                    // field runs past the end of the record, so done processing
                    break;
                }

                int type = scanRecord[i++] & 0xFF;

                switch (type) {
                case 0x02: // partial list of 16-bit service UUIDs
                case 0x03: // complete list of 16-bit service UUIDs
                    while (len > 2) {
                        // Two bytes little-endian. For example, 0x0F then 0x18 gives 0x180F, which
                        // is put into the SERVICE_UUID format string.
                        int uuid = (scanRecord[i++] & 0xFF) + ((scanRecord[i++] & 0xFF) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format(StringKey.SERVICE_UUID.getString(), uuid)));
                    }
                    // After the loop len is 1 for an even data length, so nothing is skipped. For
                    // odd data it is 2, which skips the unpaired byte.
                    i = i + len - 1;
                    break;
                case 0x06:// more 128-bit UUIDs
                case 0x07:// full 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16) {
                        try {
                            // Wrap the advertised bits and order them.
                            ByteBuffer buffer = ByteBuffer.wrap(scanRecord, i++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long leastSignificantBits = buffer.getLong();
                            long mostSignificantBits = buffer.getLong();
                            uuids.add(new UUID(mostSignificantBits, leastSignificantBits));
                        } catch (IndexOutOfBoundsException e) {
                           e.printStackTrace();
                        } finally {
                            i += 15;
                            len -= 16;
                        }
                    }
                    break;

                // check if manufacturer specific advertisement data
                case 0xFF:
                    // Manufacturer data needs the two company bytes. A shorter field is skipped.
                    if (len < 3) {
                        i = i + len - 1;
                        break;
                    }
                    // The two company bytes are consumed but not kept. Only what follows them goes
                    // into manufacturerData.
                    int mnfgCode = scanRecord[i++];
                    int mnfgCodeMsb = scanRecord[i++];
                    if (len - 3 > 0) {
                        manufacturerData = new byte[len - 3];
                        System.arraycopy(scanRecord, i, manufacturerData, 0, len - 3);
                        i += len - 3;
                    }
                    break;
                case 0x01:// Flags type
                    // len 1 means a type byte with no flags.
                    if (len > 1) {
                    	flags = new byte[len - 1];
                    	//Parse the data by one byte at a time
                    	for(int k=0; k < len-1; k++){
                    		flags[k] = scanRecord[i];
                    		i = i+1;
                    	}
                    	break;
                    } else {
                        // skip zero length flag
                        break;
                    }
                case 0x19: // appearance
                    appearance = new byte[len - 1];
                    // the bytes are stored in reverse order
                    for (int k=0; k < len-1; k++) {
                    	// Reversed on copy. For example, data A, B is stored as [B, A].
                    	appearance[len - 2 - k]= scanRecord[i];
                    	i = i+1;
                    }
                    break;

                // byte that is not all of the above
                case 0x1b:// Security Manager OOB flags
                    i = i + len - 1;
                    // skipping for now
                    break;
                case 0x09: // Local Name Complete
                    i = i + len - 1;
                    // skip for now
                    break;
                case 0x0a: // Tx Power Level
                    i = i + len - 1;
                    // skip for now
                    break;
                case 0x05: // list of 32-bit service UUIDs
                case 0x20:// service data
                default:
                    i = i + len - 1;
                }
            }
            // With no UUIDs found, the empty default list stays in place.
            if(!uuids.isEmpty())
            {
            	serviceUuids = uuids;
            }
        }

        public byte[] getFlags() {
            return flags;
        }
    }
}
