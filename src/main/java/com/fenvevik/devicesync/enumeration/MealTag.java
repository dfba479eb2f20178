/*
 * Labels a reading's timing relative to meals or bedtime, each with a fixed integer value.
 */
package com.fenvevik.devicesync.enumeration;

public enum MealTag {

    NO_TAG(0),
    PRE_MEAL(1),
    POST_MEAL(2),
    FASTING(3),
    BEDTIME(4);

    private int value;

    MealTag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
