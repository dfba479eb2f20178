/*
 * Decodes a buffer of 14-byte glucose records read from the meter into BloodGlucoseRecord objects.
 * parseRecords walks the buffer one record at a time and reads little-endian fields with BleUtil.
 * It maps enum codes through valueOrDefault, so unknown codes fall back to defaults instead of
 * throwing. It drops records that report ERROR with a zero value. The constructor builds its
 * request from an empty byte array.
 */
package com.fenvevik.devicesync.protocol.command.impl;

import com.fenvevik.devicesync.enumeration.BloodGlucoseCommentType;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.enumeration.MealTag;
import com.fenvevik.devicesync.enumeration.RecordStatus;
import com.fenvevik.devicesync.enumeration.SensorStatus;
import com.fenvevik.devicesync.model.BloodGlucoseRecord;
import com.fenvevik.devicesync.model.BloodGlucoseRecordBuilder;
import com.fenvevik.devicesync.model.BloodGlucoseValue;
import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.util.BleUtil;
import com.fenvevik.devicesync.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BulkGlucoseRecordCommand extends AbstractCommand {

    public BulkGlucoseRecordCommand(int index, int count) {
        byte[] cmd = new byte[0];
        this.parse(cmd, false);
    }

    /**
     * Returns an empty list when data is null, shorter than 14 bytes, or not a whole multiple of
     * 14; a 28-byte buffer yields at most two records.
     */
    public List<BloodGlucoseRecord> parseRecords(byte[] data) {
        List<BloodGlucoseRecord> list = new ArrayList<>();
        // Each record occupies 14 bytes
        if(data != null && data.length >= 14 && data.length % 14 == 0) {
            // One scratch buffer is reused for every record, and each pass overwrites all 14 bytes
            // before any field is read.
            byte[] recordBytes = new byte[14];

            for(int i = 0; i < data.length; i += 14) {
                System.arraycopy(data, i, recordBytes, 0, 14);
                // Record layout: bytes 0-1 index, 2-5 device seconds, 6-7 glucose value, 8 test
                // type, 9 meal tag, 10 comment, 11-12 serial, 13 status.
                int recordIndex = BleUtil.bytesToIntLe(Arrays.copyOfRange(recordBytes, 0, 2));
                int nowSec = BleUtil.bytesToIntLe(Arrays.copyOfRange(recordBytes, 2, 6));
                int glucoseValue = BleUtil.bytesToIntLe(Arrays.copyOfRange(recordBytes, 6, 8));
                int testTypeVal = BleUtil.bytesToIntLe(Arrays.copyOfRange(recordBytes, 8, 9));
                int mealTagVal = BleUtil.bytesToIntLe(Arrays.copyOfRange(recordBytes, 9, 10));
                int commentVal = BleUtil.bytesToIntLe(Arrays.copyOfRange(recordBytes, 10, 11));
                // The raw byte is captured before the range check, so an out-of-range comment code
                // is still stored raw while the comment type falls back to the first constant.
                byte rawComment = (byte)commentVal;
                if(commentVal < 0 || commentVal >= BloodGlucoseCommentType.values().length) {
                    commentVal = 0;
                }

                int recordSerial = BleUtil.bytesToIntLe(Arrays.copyOfRange(recordBytes, 11, 13));
                int recordStatusVal = BleUtil.bytesToIntLe(Arrays.copyOfRange(recordBytes, 13, 14));
                // A status code outside the enum counts as CORRUPT.
                RecordStatus adjRecordStatus = valueOrDefault(RecordStatus.values(), recordStatusVal, RecordStatus.CORRUPT);
                // A record is skipped only when its status is ERROR and its value is 0; every
                // other combination, CORRUPT included, is kept.
                if(adjRecordStatus != RecordStatus.ERROR || glucoseValue != 0) {
                    // Corrupt is true for every status except NOT_CORRUPT, so an ERROR record with
                    // a nonzero value is kept but flagged; sensor status is always NO_ERROR for
                    // this format.
                    BloodGlucoseRecord rec = (new BloodGlucoseRecordBuilder()).setTimestamp(TimeUtil.fromDeviceSeconds(nowSec)).setValue(new BloodGlucoseValue(glucoseValue)).setTestType(valueOrDefault(BloodGlucoseTestType.values(), testTypeVal, BloodGlucoseTestType.values()[0])).setMealTag(valueOrDefault(MealTag.values(), mealTagVal, MealTag.values()[0])).setCommentType(BloodGlucoseCommentType.values()[commentVal]).setRawComment(rawComment).setCorrupt(adjRecordStatus != RecordStatus.NOT_CORRUPT).setSensorStatus(SensorStatus.NO_ERROR).setRecordIndex(recordIndex).setRecordSerial(recordSerial).build();
                    list.add(rec);
                }
            }
        }

        return list;
    }

    /**
     * Returns values[index] when 0 <= index < length, else fallback; for example, index 5 with a
     * three-constant enum returns the fallback.
     */
    private static <E> E valueOrDefault(E[] values, int index, E fallback) {
        return index >= 0 && index < values.length ? values[index] : fallback;
    }

    @Override
    public DeviceCommand getCommandType() {
        return DeviceCommand.READ_BULK_GLUCOSE_RECORD;
    }
}
