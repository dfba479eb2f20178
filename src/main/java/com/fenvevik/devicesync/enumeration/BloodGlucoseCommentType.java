package com.fenvevik.devicesync.enumeration;

/**
 * Comments a meter stores with a reading. The ordinal is the meter's comment byte, so the order
 * must not change; NO_COMMENT is 0.
 */
public enum BloodGlucoseCommentType {
    NO_COMMENT,
    NOT_ENOUGH_FOOD,
    TOO_MUCH_FOOD,
    MILD_EXERCISE,
    HARD_EXERCISE,
    MEDICATION,
    STRESS,
    ILLNESS,
    FEEL_HYPO,
    MENSES,
    VACATION,
    /**
     * New comments go after OTHER so existing ordinals keep their byte values.
     */
    OTHER;
}
