package com.dortalia.fat12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.dortalia.fat12.StandInIbfFile.Bytes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReadBufferTaskTest {
    /**
     * Shared timestamp for most records, so only the first record, the pump-alarm log record and
     * the last record carry times of their own.
     */
    private static final String T = "2024-03-07 08:00:00";
    /**
     * Payload shared by the two alarm records: a date-time followed by four little-endian 16-bit
     * values. These come back as alarmType 7, fileNumber 12, lineNumber 345 and errorCode 0.
     */
    private static final Bytes ALARM = new Bytes().dateTime("2024-03-07 10:20:30").le16(7, 12, 345, 0);

    /** One log record of each kind; 3532 bytes, a size the task once failed on (3532 % 1024 = 460). */
    private static final byte[] FILE = StandInIbfFile.settings()
            .history(1, "2024-03-07 07:05:09", 0x8000, 0x02, new Bytes().be16(0x1234, 0x5678).u8(2, 7, 0, 1, 4, 3))
            .history(2, T, 0x0020, 0, new Bytes().u8(7, 3).le16(2024))
            .history(3, T, 0x0002, 0, new Bytes().u8(30, 15, 9).pad(1))
            .history(4, T, 0x0008, 0, new Bytes().le32(85).le16(30, -20))
            .history(5, T, 0x0800, 0, new Bytes().le32(0).le16(112).text("before meal", 24).text("", 24).u8(0x09).pad(1))
            .history(6, T, 0x0040, 0x100, new Bytes().le32(50, 300, 50, 300, -25, 300, 40, 0).le16(50, 112, 100, 120, 45, 15))
            .history(7, T, 0x1000, 0, new Bytes().le16(45).u8(1, 2))
            .history(8, T, 0x0004, 0x200, new Bytes().le32(350).le16(0xFFFF, -1, 120))
            .history(9, T, 0x2000, 0, new Bytes().le32(120).le16(45))
            .history(10, T, 0x4000, 0, new Bytes().le16(25))
            .history(11, T, 0x0010, 0, new Bytes())
            .history(12, T, 0x10000, 0, new Bytes())
            .history(13, T, 0x0400, 0, ALARM)
            .history(14, T, 0x0080, 0, ALARM)
            .history(15, T, 0x40000, 0, new Bytes())
            .history(16, T, 0x20000, 0, new Bytes())
            .history(17, T, 0x0001, 0x04, new Bytes())
            .history(18, T, 0x0100, 0x01, new Bytes())
            .history(19, T, 0x80000004, 0, new Bytes().le32(350).le16(0, 0, 0))
            .log(7, 20, T, new Bytes().pad(8))
            .log(5, -1, T, new Bytes().dateTime("2024-03-06 23:59:58").u8(0x17, 0, 3, 0).le32(41234, 9876).u8(1, 2, 3, 4, 5, 6))
            .history(22, "2024-03-07 23:59:59", 0x0000, 0x08, new Bytes())
            .toByteArray();

    /** The library's chain: USB mass storage, FAT12 volume, then the task with its delegate. */
    private static JSONObject read(byte[] file) throws Exception {
        BlockDeviceDriver device = BlockDeviceDriverFactory.createBlockDevice(new StandInHandset("PDM.IBF", file));
        device.init();
        // Reading the partition table mounts the FAT12 volume and fills the static fields of
        // Fat12FileSystem that the next statement passes to the task, so this call must come
        // first.
        new FileSystemPartitionTableCreator().read(device);
        // The lambda stores the response in a one-element array. The array starts with an empty
        // object, so if the delegate were never called the helper would return that object, not
        // null, and the null assertions would fail.
        JSONObject[] delegated = {new JSONObject()};
        // get() blocks until the background work ends. The delegate runs on the main looper, which
        // Robolectric only drains when it is idled below, so without that step the array would
        // still hold the empty object.
        new ReadBufferTask(Fat12FileSystem.blockDevice, Fat12FileSystem.fat, Fat12FileSystem.bootSector,
                response -> delegated[0] = response).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        return delegated[0];
    }

    @Test
    public void readsTheHandsetFileIntoJson() throws Exception {
        // Guards the fixture itself. If a record builder changes its sizes, this fails before any
        // JSON check does.
        assertEquals(3532, FILE.length);
        JSONObject json = read(FILE);

        // The whole raw file comes back Base64-encoded without line breaks, so it has to be
        // decoded with the same NO_WRAP flag.
        assertArrayEquals(FILE, Base64.decode(json.getString("file"), Base64.NO_WRAP));
        assertEquals("1.3.2", json.getString("ibfVersion"));
        assertEquals("2.11.0", json.getString("engVersion"));
        JSONObject eeprom = json.getJSONObject("eepromSettings");
        // Ten settings are joined into one string so a single failure shows every mismatching
        // value at once.
        assertEquals("[5, 1000, 300, 1000, 123456, mg/dL, 70, 140, 240, 258]", Arrays.toString(new Object[] {
                eeprom.get("bolusIncrement"), eeprom.get("maxBolus"), eeprom.get("maxBasal"), eeprom.get("lowReservoir"),
                eeprom.get("remoteId"), eeprom.get("bgDisplay"), eeprom.get("bgMin"), eeprom.get("bgGoalHigh"),
                eeprom.get("insulinDurationMinutes"), eeprom.get("pdmConfig")}));
        // The comparison is done on serialized text, so field order and value types (number or
        // string) are checked as well as the values.
        assertEquals("{\"revision\":\"1.0.0.0.2\",\"timestamp\":\"2024-03-07 09:15:30\",\"RecordCount\":2,\"logs\":["
                + "{\"logIndex\":3,\"backup\":1,\"location\":0,\"hasVariable\":0,\"recordSize\":64,\"firstIndex\":1,\"lastIndex\":40},"
                + "{\"logIndex\":5,\"backup\":0,\"location\":1,\"hasVariable\":0,\"recordSize\":48,\"firstIndex\":-1,\"lastIndex\":3}]}",
                json.getJSONObject("logDescriptions").toString());
        JSONObject icRatio = json.getJSONObject("profile0");
        // Checks the first and last entries (0 and 47) of the insulin-to-carb profile, so its
        // values array must hold at least 48 slots.
        assertEquals("insulinToCarbRatio 39600 1100 1147", icRatio.get("name") + " " + icRatio.get("operationTime") + " "
                + icRatio.getJSONArray("values").get(0) + " " + icRatio.getJSONArray("values").get(47));
        JSONObject basal = json.getJSONObject("profile4"), basal1 = json.getJSONObject("profile5");
        // The profiles at positions 4 and 5 carry indices 15 and 16. The first is enabled and the
        // second is not.
        assertEquals("15 weekday true 1500 | 16 weekend false 1647", basal.get("index") + " " + basal.get("name") + " "
                + basal.get("enabled") + " " + basal.getJSONArray("values").get(0) + " | " + basal1.get("index") + " "
                + basal1.get("name") + " " + basal1.get("enabled") + " " + basal1.getJSONArray("values").get(47));
        // Position 10 holds index 21, so a profile's key position and its index differ.
        assertEquals(21, json.getJSONObject("profile10").getInt("index"));

        // types[i] is the expected Recordtype of data[i], in file order. The nulls at positions 18
        // and 19 are the records the task turns into empty objects, and position 17 (type 0x0100)
        // reads as UNKNOWN.
        String[] types = {"ACTIVATE", "DATE_CHANGE", "TIME_CHANGE", "BASAL_RATE", "BLOOD_GLUCOSE", "SUGGESTED_CALC", "CARB",
                "BOLUS", "TERMINATE_BOLUS", "TERMINATE_BASAL", "SUSPEND", "RESUME", "ALARM", "REMOTE_HAZARD_ALARM",
                "OCCLUSION", "DOWNLOAD", "DEACTIVATE", "UNKNOWN", null, null, "PUMP_ALARM", "END_MARKER"};
        // Positions 12 and 13 both expect this text because both records carry the ALARM payload.
        String alarm = "\"alarmTime\":{\"date\":{\"year\":2024,\"month\":3,\"day\":7},\"time\":{\"hour\":10,\"minute\":20,"
                + "\"second\":30}},\"alarmType\":7,\"fileNumber\":12,\"lineNumber\":345,\"errorCode\":0,\"flags\":[]";
        // values[i] is the expected value object of data[i], in the same order as the records are
        // written into FILE.
        String[] values = {
                "{\"lotNumber\":4660,\"serialNumber\":22136,\"podVersion\":{\"major\":2,\"minor\":7,\"patch\":0},"
                        + "\"interlockVersion\":{\"major\":1,\"minor\":4,\"patch\":3},\"flags\":[\"NEW_DAY\"]}",
                "{\"date\":{\"year\":2024,\"month\":3,\"day\":7},\"flags\":[]}",
                "{\"timestamp\":{\"hour\":9,\"minute\":15,\"second\":30},\"flags\":[]}",
                "{\"rate\":85,\"durationMinutes\":30,\"tempPercent\":-20,\"flags\":[]}",
                "{\"errorCode\":0,\"bloodGlucose\":{\"unitsMgPerDl\":112},\"userTag1\":\"before meal\",\"userTag2\":\"\","
                        + "\"reading\":[\"MANUAL\",\"ABOVE_TARGET\"],\"flags\":[]}",
                "{\"correctionDelivered\":50,\"carbBolusDelivered\":300,\"correctionProgrammed\":50,\"carbBolusProgrammed\":300,"
                        + "\"correctionSuggested\":-25,\"carbBolusSuggested\":300,\"correctionIob\":40,\"mealIob\":0,"
                        + "\"correctionFactor\":50,\"currentBg\":112,\"targetBg\":100,\"bgCorrectionThreshold\":120,"
                        + "\"carbGrams\":45,\"icRatio\":15,\"flags\":[\"REVERSE_CORRECTION\"]}",
                "{\"carbs\":45,\"wasPreset\":true,\"presetType\":2,\"flags\":[]}",
                "{\"volume\":350,\"extendedDurationMinutes\":65535,\"calculationRecordOffset\":-1,"
                        + "\"immediateDurationSeconds\":120,\"flags\":[\"MAX_BOLUS\"]}",
                "{\"insulinLeft\":120,\"timeLeftMinutes\":45,\"flags\":[]}",
                "{\"timeLeftMinutes\":25,\"flags\":[]}",
                "{\"flags\":[]}", "{\"flags\":[]}", "{" + alarm + "}", "{" + alarm + "}", "{\"flags\":[]}", "{\"flags\":[]}",
                "{\"flags\":[\"IN_PROGRESS\"]}", "{\"flags\":[\"CARRY_OVER\"]}", null, null,
                "{\"alarmTime\":{\"date\":{\"year\":2024,\"month\":3,\"day\":6},\"time\":{\"hour\":23,\"minute\":59,"
                        + "\"second\":58}},\"alarmCode\":23,\"errorCode\":3,\"lotNumber\":41234,\"sequenceNumber\":9876,"
                        + "\"processorVersion\":{\"major\":1,\"minor\":2,\"patch\":3},"
                        + "\"interlockVersion\":{\"major\":4,\"minor\":5,\"patch\":6},\"flags\":[]}",
                "{\"flags\":[\"END_DAY\"]}"};
        JSONArray data = json.getJSONArray("data");
        // The data array has one entry per record, the empty ones included, so 22 in all.
        assertEquals(types.length, data.length());
        for (int i = 0; i < types.length; i++) {
            JSONObject record = data.getJSONObject(i);
            if (types[i] == null) { // deleted and ignored records
                // Skipped records are completely empty: not even a logIndex key.
                assertEquals(0, record.length());
                continue;
            }
            assertEquals(types[i], record.getString("Recordtype"));
            // Each logIndex is its position plus one, except position 20, the pump-alarm log
            // record, which was written with index -1.
            assertEquals(i == 20 ? -1 : i + 1, record.getInt("logIndex"));
            // The message names the position, so a failing record can be found in the arrays
            // above.
            assertEquals("record " + i, values[i], record.getJSONObject("value").toString());
        }
        // The first and last records have their own times, which shows that timestamps are taken
        // per record and not shared.
        assertEquals("2024-03-07 07:05:09", data.getJSONObject(0).getString("timestamp"));
        assertEquals(T, data.getJSONObject(1).getString("timestamp"));
        assertFalse(data.getJSONObject(20).has("timestamp")); // log index -1: no valid time
        assertEquals("2024-03-07 23:59:59", data.getJSONObject(21).getString("timestamp"));
    }

    @Test
    public void badChecksumTruncatedFileShortRecordAndNoLogRecordsGiveNull() throws Exception {
        // Cloned so that the shared FILE stays intact for the other test.
        byte[] badChecksum = FILE.clone();
        // One changed payload byte has to fail the checksum and discard the whole result rather
        // than yield partial JSON.
        badChecksum[FILE.length - 3]++; // the last record's payload
        assertNull(read(badChecksum));
        // Dropping the last 5 bytes leaves the final record incomplete.
        assertNull(read(Arrays.copyOf(FILE, FILE.length - 5)));
        // Settings only, with no log records at all.
        assertNull(read(StandInIbfFile.settings().toByteArray()));
        // Type 0x0004 is BOLUS. Record 8 carried 10 payload bytes for it (one 32-bit and three
        // 16-bit values), but this record carries only one.
        assertNull(read(StandInIbfFile.settings().history(1, T, 0x0004, 0, new Bytes().u8(1)).toByteArray()));
    }
}
