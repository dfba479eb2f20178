/*
 * Marks a reading as a blood test or a control-solution check, each with a fixed integer value.
 */
package com.fenvevik.devicesync.enumeration;

public enum BloodGlucoseTestType {

    BLOOD_TEST(0),
    CONTROL_SOLUTION(1);

    private int value;

    BloodGlucoseTestType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
