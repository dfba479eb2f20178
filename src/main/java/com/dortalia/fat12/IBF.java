/*
 * Parses a handset's .IBF file stream into its header settings, profiles, log header and log
 * records, all within the constructor. Each framed record comes from IBFRecord.read, which checks
 * the record's checksum; the fixed part goes through next, which turns end of stream into
 * EOFException, while the log loop stops quietly at end of stream. The basal program names are
 * parsed before the profiles because each Profile looks its name up in them. Each nested class
 * consumes one record's iterator into a JSONObject that toJson hands out.
 */
package com.dortalia.fat12;

import com.dortalia.fat12.logrecord.LogRecord;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handset's .IBF file, read record by record in the file's order: versions, pdm version,
 * manufacturing data, basal program names, eeprom settings, eleven profiles, the log header, then
 * one log record per record to the end of the file.
 */
public class IBF {
    private Version ibfVersion;
    private Version engVersion;
    private EepromSettings eepromSettings;
    /**
     * Filled in file order, so getProfile0 to getProfile10 return the profiles in the order their
     * records appear.
     */
    private final Profile[] profiles = new Profile[11];
    private LogDescriptions logDescriptions;
    /**
     * logRecords returns this list itself, so changes a caller makes to it show up here.
     */
    private final List<LogRecord> logRecords = new ArrayList<>();

    /**
     * Throws when a record's checksum is wrong, when the file ends inside a record or before the
     * log header, or when a record is too short for its fields.
     */
    public IBF(InputStream in) throws IOException {
        // Short payloads surface as BufferUnderflowException from the iterators; the catch turns
        // them into IOException, while the nested classes turn their own JSONException into
        // IOException.
        try {
            IBFRecord.Iterator versions = next(in).iterator();
            // The first record holds six big-endian unsigned shorts: three for the IBF version,
            // then three for the engine version.
            ibfVersion = new Version(versions.nextUnsignedBEShort(), versions.nextUnsignedBEShort(), versions.nextUnsignedBEShort());
            engVersion = new Version(versions.nextUnsignedBEShort(), versions.nextUnsignedBEShort(), versions.nextUnsignedBEShort());
            // The next two records are read and checksummed but not kept, so the stream moves on
            // to the basal program names.
            next(in); // pdm version
            next(in); // manufacturing data
            // Built from the whole record rather than an iterator; the same BasalPrograms object
            // is used by all eleven profiles.
            BasalPrograms basalPrograms = new BasalPrograms(next(in));
            eepromSettings = new EepromSettings(next(in).iterator());
            for (int p = 0; p < profiles.length; p++) {
                profiles[p] = new Profile(next(in).iterator(), basalPrograms);
            }
            logDescriptions = new LogDescriptions(next(in).iterator());
            // From here on, end of stream ends the loop without error, but a record cut short
            // still throws from IBFRecord.read.
            for (IBFRecord record = IBFRecord.read(in); record != null; record = IBFRecord.read(in)) {
                logRecords.add(new LogRecord(record));
            }
        } catch (BufferUnderflowException e) {
            throw new IOException("a record is too short for its fields", e);
        }
    }

    /**
     * Used only for the fixed records before the log records, where running out of stream is an
     * error rather than the normal end.
     */
    private static IBFRecord next(InputStream in) throws IOException {
        IBFRecord record = IBFRecord.read(in);
        if (record == null) {
            throw new EOFException("the file ends before its log records");
        }
        return record;
    }

    public Version ibfVersion() {
        return ibfVersion;
    }

    public Version engVersion() {
        return engVersion;
    }

    public EepromSettings getEepromSettings() {
        return eepromSettings;
    }

    public LogDescriptions getLogDescriptions() {
        return logDescriptions;
    }

    public Profile getProfile0() {
        return profiles[0];
    }

    public Profile getProfile1() {
        return profiles[1];
    }

    public Profile getProfile2() {
        return profiles[2];
    }

    public Profile getProfile3() {
        return profiles[3];
    }

    public Profile getProfile4() {
        return profiles[4];
    }

    public Profile getProfile5() {
        return profiles[5];
    }

    public Profile getProfile6() {
        return profiles[6];
    }

    public Profile getProfile7() {
        return profiles[7];
    }

    public Profile getProfile8() {
        return profiles[8];
    }

    public Profile getProfile9() {
        return profiles[9];
    }

    public Profile getProfile10() {
        return profiles[10];
    }

    public List<LogRecord> logRecords() {
        return logRecords;
    }

    public static class Version {
        private int major;
        private int minor;
        private int patch;

        public Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        /**
         * Three single bytes, as the log records store a version.
         */
        public static Version ofBytes(IBFRecord.Iterator ibf) {
            // Major, minor and patch come one byte each, so bytes 1, 2, 3 give "1.2.3".
            return new Version(ibf.nextUnsignedByte(), ibf.nextUnsignedByte(), ibf.nextUnsignedByte());
        }

        public String toString() {
            return major + "." + minor + "." + patch;
        }
    }

    /**
     * Amounts are in units of 0.01 U (basal per hour); blood glucose values are shown in the unit
     * the handset displays.
     */
    public static class EepromSettings {
        private final JSONObject json = new JSONObject();

        /**
         * The fields sit at fixed offsets: bolusIncrement at 13, remoteId at 53, the display byte
         * at 81, pdmConfig at 110. The payload must hold at least 114 bytes, or the read
         * underflows.
         */
        EepromSettings(IBFRecord.Iterator ibf) throws IOException {
            try {
                ibf.skip(13);
                json.put("bolusIncrement", ibf.nextUnsignedLEInt());
                json.put("maxBolus", ibf.nextUnsignedLEInt());
                json.put("maxBasal", ibf.nextUnsignedLEInt());
                json.put("lowReservoir", ibf.nextUnsignedLEInt());
                json.put("autoOff", ibf.nextUnsignedByte());
                json.put("language", ibf.nextUnsignedByte());
                ibf.skip(4);
                json.put("expiryAlert", ibf.nextUnsignedByte());
                ibf.skip(5);
                json.put("bgReminder", ibf.nextUnsignedByte());
                ibf.skip(1);
                json.put("confirmationAlert", ibf.nextUnsignedByte());
                json.put("reminderAlert", ibf.nextUnsignedByte());
                ibf.skip(8);
                json.put("remoteId", ibf.nextUnsignedLEInt());
                ibf.skip(19);
                json.put("tempBasalType", ibf.nextUnsignedByte());
                json.put("extendedBolusType", ibf.nextUnsignedByte());
                json.put("bolusReminder", ibf.nextUnsignedByte());
                json.put("bolusCalcs", ibf.nextUnsignedByte());
                json.put("reverseCorrection", ibf.nextUnsignedByte());
                // Only a display byte of 0 means mg/dL; any other value gives mmol/L, and the
                // three limits below follow the same choice.
                boolean mgPerDl = ibf.nextUnsignedByte() == 0;
                json.put("bgDisplay", mgPerDl ? "mg/dL" : "mmol/L");
                json.put("bgSound", ibf.nextUnsignedByte());
                for (String name : new String[]{"bgMin", "bgGoalLow", "bgGoalHigh"}) {
                    BloodGlucoseUnits bg = new BloodGlucoseUnits(ibf.nextUnsignedLEShort());
                    // In mg/dL the limit is stored as valueMgPerDl; otherwise it is stored as the
                    // BloodGlucoseUnits string.
                    json.put(name, mgPerDl ? bg.valueMgPerDl() : bg.toString());
                }
                // The byte counts half hours, so a stored 8 becomes 240 minutes.
                json.put("insulinDurationMinutes", ibf.nextUnsignedByte() * 30);
                ibf.skip(19);
                json.put("alarmRepairCount", ibf.nextUnsignedByte());
                json.put("pdmConfig", ibf.nextUnsignedLEInt());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public JSONObject toJson() {
            return json;
        }
    }

    /**
     * Index 11 insulin-to-carb ratio, 12 correction factor, 13 target BG, 14 BG threshold, 15 to
     * 21 basal programs 0 to 6 (0.01 U/h); 48 values, one per half hour from midnight.
     */
    public static class Profile {
        private static final String[] NAMES = {"insulinToCarbRatio", "correctionFactor", "targetBg", "bgThreshold"};
        private final JSONObject json = new JSONObject();

        /**
         * Layout: index byte, six skipped bytes, a big-endian error code, a little-endian
         * operation time and 48 little-endian values, 205 bytes in all.
         */
        Profile(IBFRecord.Iterator ibf, BasalPrograms basalPrograms) throws IOException {
            try {
                int index = ibf.nextUnsignedByte();
                ibf.skip(6);
                json.put("index", index);
                // An index of 15 or more picks a basal program: 17 gives program 2. enabled is
                // true only when enabledIndex equals that number, and false if it gives null.
                if (index >= 15) {
                    json.put("name", basalPrograms.name(index - 15));
                    json.put("enabled", Integer.valueOf(index - 15).equals(basalPrograms.enabledIndex()));
                } else if (index >= 11) {
                    json.put("name", NAMES[index - 11]);
                }
                json.put("errorCode", ibf.nextUnsignedBEShort());
                json.put("operationTime", ibf.nextUnsignedLEInt());
                JSONArray values = new JSONArray();
                for (int v = 0; v < 48; v++) {
                    values.put(ibf.nextUnsignedLEInt());
                }
                json.put("values", values);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public JSONObject toJson() {
            return json;
        }
    }

    /**
     * The log header: its revision, date and time, and one description per log.
     */
    public static class LogDescriptions {
        private final JSONObject json = new JSONObject();

        LogDescriptions(IBFRecord.Iterator ibf) throws IOException {
            try {
                StringBuilder revision = new StringBuilder();
                // Five bytes joined by dots, so 1, 0, 2, 0, 0 gives "1.0.2.0.0".
                for (int n = 0; n < 5; n++) {
                    revision.append(n == 0 ? "" : ".").append(ibf.nextUnsignedByte());
                }
                json.put("revision", revision.toString());
                int day = ibf.nextUnsignedByte();
                int month = ibf.nextUnsignedByte();
                // Here the year is big-endian after day and month, unlike nextDate's little-endian
                // year, so nextDate cannot be used. IBFTime then reads four more bytes.
                int year = ibf.nextUnsignedBEShort();
                Time time = new IBFTime(ibf);
                json.put(Constants.RECORDTIMESTAMP, new DateTime(year, month, day, time.hour, time.minute, time.second).toString());
                // The count sets how many 18-byte descriptions follow (five big-endian shorts and
                // two signed big-endian ints each). A count larger than the payload holds
                // underflows.
                int count = ibf.nextUnsignedBEShort();
                json.put(Constants.RECORDCOUNT, count);
                JSONArray logs = new JSONArray();
                for (int n = 0; n < count; n++) {
                    JSONObject log = new JSONObject();
                    log.put(Constants.RECORDLOGINDEX, ibf.nextUnsignedBEShort());
                    log.put("backup", ibf.nextUnsignedBEShort());
                    log.put("location", ibf.nextUnsignedBEShort());
                    log.put("hasVariable", ibf.nextUnsignedBEShort());
                    log.put("recordSize", ibf.nextUnsignedBEShort());
                    log.put("firstIndex", ibf.nextSignedBEInt());
                    log.put("lastIndex", ibf.nextSignedBEInt());
                    logs.put(log);
                }
                json.put("logs", logs);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public JSONObject toJson() {
            return json;
        }
    }
}
