/*
 * Builds glucose records through BloodGlucoseRecordBuilder and checks how getError and getValue
 * follow from the sensor status and the 20–600 range, and how event tags are decoded from the raw
 * comment byte and encoded back.
 */
package com.fenvevik.devicesync.model;

import static org.junit.Assert.assertEquals;

import com.fenvevik.devicesync.enumeration.BloodGlucoseRecordError;
import com.fenvevik.devicesync.enumeration.EventTag;
import com.fenvevik.devicesync.enumeration.SensorStatus;

import java.util.Arrays;

import org.junit.Test;

public class BloodGlucoseRecordTest {

    /**
     * Only value, sensor status and flags vary between calls. The record index and corrupt flag
     * are fixed.
     */
    private static BloodGlucoseRecord record(int value, SensorStatus status, int eventFlags) {
        return new BloodGlucoseRecordBuilder().setValue(new BloodGlucoseValue(value)).setSensorStatus(status)
                .setRawComment((byte) eventFlags).setRecordIndex(42).setCorrupt(true).build();
    }

    @Test
    public void errorAndValueFollowTheSensorStatusAndTheValidRange() {
        // Range edges: 19 is low, 20 and 600 are in range, and 601 is high.
        assertEquals(BloodGlucoseRecordError.LOW_GLUCOSE, record(19, SensorStatus.NO_ERROR, 0).getError());
        assertEquals(BloodGlucoseRecordError.NO_ERROR, record(20, SensorStatus.NO_ERROR, 0).getError());
        assertEquals(BloodGlucoseRecordError.NO_ERROR, record(600, SensorStatus.NO_ERROR, 0).getError());
        assertEquals(BloodGlucoseRecordError.HIGH_GLUCOSE, record(601, SensorStatus.NO_ERROR, 0).getError());

        // A high or low sensor status sets the error even for an in-range 120, and the value is
        // still returned.
        BloodGlucoseRecord high = record(120, SensorStatus.HIGH_GLUCOSE, 0);
        assertEquals(BloodGlucoseRecordError.HIGH_GLUCOSE, high.getError());
        assertEquals(120, high.getValue());
        assertEquals(BloodGlucoseRecordError.LOW_GLUCOSE, record(120, SensorStatus.LOW_GLUCOSE, 0).getError());

        // A sensor fault hides the value and reports no range error.
        BloodGlucoseRecord fault = record(5, SensorStatus.STRIP_UNDER_FILL, 0);
        assertEquals(-1, fault.getValue());
        assertEquals(BloodGlucoseRecordError.NO_ERROR, fault.getError());
    }

    @Test
    public void eventTagsComeFromTheRawFlagsByte() {
        // 0b10001 sets bits 0 and 4, which decode in order as CARBS and then EXERCISE. toFlags
        // packs them back into the same 0b10001.
        BloodGlucoseRecord tagged = record(100, SensorStatus.NO_ERROR, 0b10001);
        assertEquals(Arrays.asList(EventTag.CARBS, EventTag.EXERCISE), tagged.getEventTags());
        assertEquals("CARBS, EXERCISE", tagged.getEventTagsAsString());
        // An all-clear byte gives a list holding NO_TAG rather than an empty list.
        assertEquals(Arrays.asList(EventTag.NO_TAG), record(100, SensorStatus.NO_ERROR, 0).getEventTags());
        assertEquals("NO_TAG", record(100, SensorStatus.NO_ERROR, 0).getEventTagsAsString());
        assertEquals(0b10001, EventTag.toFlags(tagged.getEventTags()));
    }
}
