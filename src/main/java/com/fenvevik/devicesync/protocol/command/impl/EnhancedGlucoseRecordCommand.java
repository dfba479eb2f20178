/*
 * Decodes one 16-byte enhanced glucose record into a BloodGlucoseRecord, reading fields in order
 * with a running offset i. How the comment byte is kept depends on deviceType, which the caller
 * sets through setDeviceType before parsing. For the two Reflect types the raw byte is kept and
 * the comment type is NO_COMMENT. For the other types the byte becomes a comment enum and the raw
 * comment is 0. Unknown enum codes fall back to defaults through valueOrDefault.
 */
package com.fenvevik.devicesync.protocol.command.impl;

import com.fenvevik.devicesync.enumeration.BloodGlucoseCommentType;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.enumeration.DeviceCommand;
import com.fenvevik.devicesync.enumeration.MealTag;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.enumeration.RecordStatus;
import com.fenvevik.devicesync.enumeration.SensorStatus;
import com.fenvevik.devicesync.model.BloodGlucoseRecord;
import com.fenvevik.devicesync.model.BloodGlucoseRecordBuilder;
import com.fenvevik.devicesync.model.BloodGlucoseValue;
import com.fenvevik.devicesync.protocol.command.AbstractCommand;
import com.fenvevik.devicesync.util.BleUtil;
import com.fenvevik.devicesync.util.TimeUtil;

import java.util.Arrays;

public class EnhancedGlucoseRecordCommand extends AbstractCommand {

    public EnhancedGlucoseRecordCommand(int index) {
        byte[] cmd = new byte[0];
        this.parse(cmd, false);
    }

    /**
     * Returns null unless data is exactly 16 bytes; no record is dropped for its status or value
     * here.
     */
    public BloodGlucoseRecord parseRecord(byte[] data) {
        BloodGlucoseRecord rec = null;
        if(data != null && data.length == 16) {
            // Layout: bytes 0-1 skipped, 2 test type, 3-4 index, 5-8 device seconds, 9-10 value,
            // 11 meal tag, 12 comment, 13-14 serial, 15 status.
            int i = 0;
            BleUtil.bytesToIntLe(Arrays.copyOfRange(data, i, i + 2));
            i += 2;
            int testTypeVal = BleUtil.bytesToIntLe(Arrays.copyOfRange(data, i, i + 1));
            ++i;
            int recordIndex = BleUtil.bytesToIntLe(Arrays.copyOfRange(data, i, i + 2));
            i += 2;
            int nowSec = BleUtil.bytesToIntLe(Arrays.copyOfRange(data, i, i + 4));
            i += 4;
            int glucoseValue = BleUtil.bytesToIntLe(Arrays.copyOfRange(data, i, i + 2));
            i += 2;
            int mealTagVal = BleUtil.bytesToIntLe(Arrays.copyOfRange(data, i, i + 1));
            ++i;
            int commentVal = BleUtil.bytesToIntLe(Arrays.copyOfRange(data, i, i + 1));
            ++i;
            int recordSerial = BleUtil.bytesToIntLe(Arrays.copyOfRange(data, i, i + 2));
            i += 2;
            int recordStatusVal = BleUtil.bytesToIntLe(Arrays.copyOfRange(data, i, i + 1));
            BloodGlucoseCommentType commentType = BloodGlucoseCommentType.NO_COMMENT;
            byte comment;
            // A null deviceType also takes this branch, so the comment is decoded as an enum
            // value.
            if(this.deviceType != OneTouchDeviceType.VERIO_REFLECT && this.deviceType != OneTouchDeviceType.ULTRA_PLUS_REFLECT) {
                comment = 0;
                commentType = valueOrDefault(BloodGlucoseCommentType.values(), commentVal, BloodGlucoseCommentType.NO_COMMENT);
            } else {
                comment = (byte)commentVal;
            }

            // Only an explicit CORRUPT code or a code outside the enum marks the record corrupt;
            // ERROR does not, unlike the bulk format.
            boolean markedCorrupt = valueOrDefault(RecordStatus.values(), recordStatusVal, RecordStatus.CORRUPT) == RecordStatus.CORRUPT;
            // The device-type-dependent comment type and raw comment chosen above go in, and
            // sensor status is always NO_ERROR.
            rec = (new BloodGlucoseRecordBuilder()).setTimestamp(TimeUtil.fromDeviceSeconds(nowSec)).setValue(new BloodGlucoseValue(glucoseValue)).setTestType(valueOrDefault(BloodGlucoseTestType.values(), testTypeVal, BloodGlucoseTestType.values()[0])).setMealTag(valueOrDefault(MealTag.values(), mealTagVal, MealTag.values()[0])).setCommentType(valueOrDefault(BloodGlucoseCommentType.values(), commentVal, BloodGlucoseCommentType.NO_COMMENT)).setRecordSerial(recordSerial).setCorrupt(markedCorrupt).setCommentType(commentType).setRawComment(comment).setRecordSerial(recordSerial).setSensorStatus(SensorStatus.NO_ERROR).setRecordIndex(recordIndex).build();
        }

        return rec;
    }

    /**
     * Returns values[index] for 0 <= index < length, else fallback.
     */
    private static <E> E valueOrDefault(E[] values, int index, E fallback) {
        return index >= 0 && index < values.length ? values[index] : fallback;
    }

    @Override
    public DeviceCommand getCommandType() {
        return DeviceCommand.READ_ENHANCED_GLUCOSE_RECORD;
    }
}
