/*
 * Gson model of the data object inside an analytics event. One instance carries one kind of
 * payload: a single value, the six target values, or one reading with its battery level, error,
 * event tags and unit. The setters only store what they are given, and value has the only getter,
 * so the caller decides which group to fill. Fields left null are not written, because a default
 * Gson skips nulls.
 */
package com.fenvevik.devicesync.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Data of an analytics event: a single value, the target values, or one reading. Unset fields
 * stay null and Gson leaves them out.
 */
public class BgRecordData {
    /**
     * Declared as Object so it can hold a number, a string or another type; Gson serializes it by
     * its runtime type.
     */
    @SerializedName("value")
    @Expose
    private Object value;
    /**
     * Target values are Integer, so an unset target stays null and is left out of the JSON rather
     * than sent as 0.
     */
    @SerializedName("low")
    @Expose
    private Integer low;
    @SerializedName("high")
    @Expose
    private Integer high;
    @SerializedName("beforeMealLow")
    @Expose
    private Integer beforeMealLow;
    @SerializedName("beforeMealHigh")
    @Expose
    private Integer beforeMealHigh;
    @SerializedName("afterMealLow")
    @Expose
    private Integer afterMealLow;
    @SerializedName("afterMealHigh")
    @Expose
    private Integer afterMealHigh;
    @SerializedName("bgValue")
    @Expose
    private Integer bgValue;
    /**
     * A string, so the time must be formatted before it is set; nothing here checks the format.
     */
    @SerializedName("readingTime")
    @Expose
    private String readingTime;
    @SerializedName("testType")
    @Expose
    private String testType;
    @SerializedName("mealTag")
    @Expose
    private String mealTag;
    @SerializedName("commentType")
    @Expose
    private String commentType;
    @SerializedName("batteryLevel")
    @Expose
    private Integer batteryLevel;
    @SerializedName("errorRecord")
    @Expose
    private String errorRecord;
    /**
     * Written as a JSON array. The list reference itself is stored, so changes made to it before
     * serialization show up in the output.
     */
    @SerializedName("eventTag")
    @Expose
    private ArrayList<String> eventTag;
    @SerializedName("unitOfMeasure")
    @Expose
    private String unitOfMeasure;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setLow(Integer low) {
        this.low = low;
    }

    public void setHigh(Integer high) {
        this.high = high;
    }

    public void setBeforeMealLow(Integer beforeMealLow) {
        this.beforeMealLow = beforeMealLow;
    }

    public void setBeforeMealHigh(Integer beforeMealHigh) {
        this.beforeMealHigh = beforeMealHigh;
    }

    public void setAfterMealLow(Integer afterMealLow) {
        this.afterMealLow = afterMealLow;
    }

    public void setAfterMealHigh(Integer afterMealHigh) {
        this.afterMealHigh = afterMealHigh;
    }

    public void setBgValue(Integer bgValue) {
        this.bgValue = bgValue;
    }

    public void setReadingTime(String readingTime) {
        this.readingTime = readingTime;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    public void setMealTag(String mealTag) {
        this.mealTag = mealTag;
    }

    public void setCommentType(String commentType) {
        this.commentType = commentType;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setErrorRecord(String errorRecord) {
        this.errorRecord = errorRecord;
    }

    public void setEventTag(ArrayList<String> eventTag) {
        this.eventTag = eventTag;
    }

    public void setUnitOfMeasure(String unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }
}
