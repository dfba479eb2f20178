package com.dortalia.fat12;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortalia.fat12.StandInIbfFile.Bytes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;

/**
 * Reads a handset's records as an app does: the app hands in the USB connection (here the
 * stand-in handset holding a small .IBF file), mounts its FAT12 volume and runs ReadBufferTask,
 * whose delegate gets the file as JSON. Run it with
 * mvn -q test -Dtest=HandsetExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HandsetExample {

    @Test
    public void readHandsetRecords() throws Exception {
        // The file: versions, settings, profiles and log header, then five log records.
        byte[] ibf = StandInIbfFile.settings()
                .history(1, "2024-03-07 07:30:00", 0x0800, 0, // blood glucose 104 mg/dL, entered by hand
                        new Bytes().le32(0).le16(104).text("fasting", 24).text("", 24).u8(0x01).pad(1))
                .history(2, "2024-03-07 07:31:00", 0x1000, 0, new Bytes().le16(40).u8(0, 0)) // 40 g carbs
                .history(3, "2024-03-07 07:31:20", 0x0004, 0, new Bytes().le32(400).le16(0, -1, 80)) // 4.00 U bolus
                .history(4, "2024-03-07 09:00:00", 0x80000008, 0, new Bytes().le32(85).le16(30, 0)) // deleted
                .log(5, 7, "2024-03-07 11:45:10", new Bytes().dateTime("2024-03-07 11:45:08") // pump alarm
                        .u8(0x17, 0, 0, 0).le32(41234, 9876).u8(1, 2, 3, 4, 5, 6))
                .toByteArray();
        UsbCommunication usb = new StandInHandset("PDM.IBF", ibf);

        BlockDeviceDriver device = BlockDeviceDriverFactory.createBlockDevice(usb);
        device.init();
        new FileSystemPartitionTableCreator().read(device); // fills Fat12FileSystem's device, boot sector and FAT
        // get() only waits for the background read; onPostExecute is queued on the main looper, so
        // nothing is printed before the idle below.
        new ReadBufferTask(Fat12FileSystem.blockDevice, Fat12FileSystem.fat, Fat12FileSystem.bootSector,
                HandsetExample::print).execute().get();
        shadowOf(Looper.getMainLooper()).idle(); // onPostExecute hands the JSON to the delegate
    }

    /** The delegate: one line per key, one per log record; the Base64 file is shortened. */
    private static void print(JSONObject response) {
        // A null response means the file could not be read or parsed; there is nothing to print.
        if (response == null) {
            System.out.println("the handset's file could not be read");
            return;
        }
        for (Iterator<String> keys = response.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = response.opt(key);
            if (key.equals("file")) {
                // This assumes the Base64 text has at least 24 characters; a shorter one would
                // throw StringIndexOutOfBoundsException.
                System.out.println("file: " + value.toString().substring(0, 24) + "... (" + value.toString().length() + " Base64 characters)");
            } else if (value instanceof JSONArray) {
                JSONArray records = (JSONArray) value;
                System.out.println(key + ": " + records.length() + " log records");
                for (int i = 0; i < records.length(); i++) {
                    System.out.println("  " + records.opt(i));
                }
            } else {
                System.out.println(key + ": " + value);
            }
        }
    }
}
