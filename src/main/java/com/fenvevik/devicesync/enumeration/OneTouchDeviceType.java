package com.fenvevik.devicesync.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

// External-facing device types. Don't change these names!
public enum OneTouchDeviceType {
    VERIO_FLEX('Z', "OneTouchVerioFlex"),
    SELECT_PLUS_FLEX('G', "OneTouchSelectPlusFlex"),
    ULTRA_PLUS_FLEX('F', "OneTouchUltraPlusFlex"),
    VERIO_REFLECT('K', "OneTouchVerioReflect"),
    ULTRA_PLUS_REFLECT('P', "OneTouchUltraPlusReflect"),
    /**
     * UNKNOWN has no type char and a null jsonKey, so no JSON key matches it and it is not a
     * Reflect meter.
     */
    UNKNOWN;

    private char typeChar;
    private String jsonKey;

    OneTouchDeviceType() {}

    OneTouchDeviceType(char type, String jsonKey) {
        this.typeChar = type;
        this.jsonKey = jsonKey;
    }

    public static OneTouchDeviceType fromCharType(char type) {
        for (OneTouchDeviceType deviceType: OneTouchDeviceType.values()) {
            if (type == deviceType.typeChar) {
                return deviceType;
            }
        }
        return OneTouchDeviceType.UNKNOWN;
    }

    /**
     * Jackson uses this to read JSON. An unmatched key returns null rather than UNKNOWN.
     */
    @JsonCreator
    public static OneTouchDeviceType fromJsonKey(String key) {
        for (OneTouchDeviceType deviceType: OneTouchDeviceType.values()) {
            if (key.equals(deviceType.jsonKey)) {
                return deviceType;
            }
        }
        return null;
    }

    public boolean isReflectMeter() {
        // Compares against the jsonKey strings, so renaming a key needs this updated too.
        return "OneTouchVerioReflect".equals(jsonKey) || "OneTouchUltraPlusReflect".equals(jsonKey);
    }

    @JsonValue
    public String toJsonValue() {
        return jsonKey;
    }
}
