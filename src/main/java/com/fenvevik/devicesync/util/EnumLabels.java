/*
 * Maps the SDK's enumeration constants to fixed English display labels. Each public describe
 * method switches on one enum, starts from a fallback label or null, and overwrites it when a
 * listed constant matches, so constants without a case keep the fallback. describeEventTags maps a
 * list element by element through the private describeEventTag. All methods are static and keep no
 * state.
 */
package com.fenvevik.devicesync.util;

import com.fenvevik.devicesync.enumeration.BloodGlucoseCommentType;
import com.fenvevik.devicesync.enumeration.BloodGlucoseRecordError;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.enumeration.EventTag;
import com.fenvevik.devicesync.enumeration.MealTag;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceManagerState;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.enumeration.OneTouchError;

import java.util.ArrayList;

public class EnumLabels {

    /**
     * Translate the BloodGlucoseCommentType into a human-readable string.
     * @param commentType BloodGlucoseCommentType
     * @return String
     */
    public static String describeComment(BloodGlucoseCommentType commentType) {
        // Fallback for any comment constant that has no case below; a null commentType makes the
        // switch throw NullPointerException, so this value is never returned in that case.
        String commentDescription = "No Comment";
        // Each case overwrites the fallback once and breaks; for example STRESS yields "Stress",
        // and a constant with no case leaves "No Comment".
        switch (commentType) {
            case NOT_ENOUGH_FOOD:
                commentDescription = "Not Enough Food";
                break;
            case TOO_MUCH_FOOD:
                commentDescription = "Too Much Food";
                break;
            case MILD_EXERCISE:
                commentDescription = "Mild Exercise";
                break;
            case HARD_EXERCISE:
                commentDescription = "Hard Exercise";
                break;
            case MEDICATION:
                commentDescription = "Medication";
                break;
            case STRESS:
                commentDescription = "Stress";
                break;
            case ILLNESS:
                commentDescription = "Illness";
                break;
            case FEEL_HYPO:
                commentDescription = "Feel Hypo";
                break;
            case MENSES:
                commentDescription = "Menses";
                break;
            case VACATION:
                commentDescription = "Vacation";
                break;
            case OTHER:
                commentDescription = "Other";
                break;
        }

        // The label is returned only after the switch so that the fallback assigned above survives
        // when no case matches, and each break keeps a later case from overwriting the chosen
        // label.
        return commentDescription;
    }

    /**
     * Translate the BloodGlucoseRecordError into a human-readable string.
     * @param recordError BloodGlucoseRecordError
     * @return String
     */
    public static String describeRecordError(BloodGlucoseRecordError recordError) {
        // This initial value and the NO_ERROR case give the same label, so only LOW_GLUCOSE and
        // HIGH_GLUCOSE change the result; for example HIGH_GLUCOSE returns "High Glucose".
        String recordErrorDescription = "No Error";

        // Switching on a null recordError throws NullPointerException, as with the other
        // switch-based methods here.
        switch (recordError) {
            case NO_ERROR:
                recordErrorDescription = "No Error";
                break;
            case LOW_GLUCOSE:
                recordErrorDescription = "Low Glucose";
                break;
            case HIGH_GLUCOSE:
                recordErrorDescription = "High Glucose";
                break;
        }

        return recordErrorDescription;
    }

    /**
     * Translate the BloodGlucoseTestType into a human-readable string.
     * @param testType BloodGlucoseTestType
     * @return String
     */
    public static String describeTestType(BloodGlucoseTestType testType) {
        // Unlike the comment and meal labels, the fallback here is null, so a test type without a
        // case below returns null and callers must handle that before display.
        String testTypeDescription = null;
        // For example, CONTROL_SOLUTION returns "Control Solution" and BLOOD_TEST returns "Blood
        // Test".
        switch (testType) {
            case BLOOD_TEST:
                testTypeDescription = "Blood Test";
                break;
            case CONTROL_SOLUTION:
                testTypeDescription = "Control Solution";
                break;
        }

        return testTypeDescription;
    }

    /**
     * Translate the MealTag into a human-readable string.
     * @param mealTag MealTag
     * @return String
     */
    public static String describeMealTag(MealTag mealTag) {
        // Any meal tag constant other than the four matched below is labelled "No Tag".
        String mealTagDescription = "No Tag";
        switch (mealTag) {
            case PRE_MEAL:
                mealTagDescription = "Pre Meal";
                break;
            case POST_MEAL:
                mealTagDescription = "Post Meal";
                break;
            case FASTING:
                mealTagDescription = "Fasting";
                break;
            case BEDTIME:
                mealTagDescription = "Bedtime";
                break;
        }

        return mealTagDescription;
    }

    /**
     * Translate the OneTouchDeviceManagerState into a human-readable string.
     * @param state OneTouchDeviceManagerState
     * @return String
     */
    public static String describeManagerState(OneTouchDeviceManagerState state) {
        // Null fallback again: a manager state without a case below returns null rather than a
        // label.
        String stateDescription = null;

        switch (state) {
            case NOT_READY:
                stateDescription = "Not Ready";
                break;
            case READY:
                stateDescription = "Ready";
                break;
            case BLUETOOTH_OFF:
                stateDescription = "Bluetooth Off";
                break;
            case BLUETOOTH_NOT_SUPPORTED:
                stateDescription = "Bluetooth Not Supported";
                break;
        }

        return stateDescription;
    }

    /**
     * Translate the OneTouchDeviceType into a human-readable string.
     * @param deviceType OneTouchDeviceType
     * @return String
     */
    public static String describeDeviceType(OneTouchDeviceType deviceType) {
        // Device types with no case below fall back to "Unknown"; the text for a matched type is
        // fixed here and not built from the constant name.
        String deviceTypeDescription = "Unknown";

        switch (deviceType) {
            case VERIO_FLEX:
                deviceTypeDescription = "Vario Flex";
                break;
            case SELECT_PLUS_FLEX:
                deviceTypeDescription = "Select Plus Flex";
                break;
            case ULTRA_PLUS_FLEX:
                deviceTypeDescription = "Ultra Plus Flex";
                break;
            case VERIO_REFLECT:
                deviceTypeDescription = "Vario Reflect";
                break;
            case ULTRA_PLUS_REFLECT:
                deviceTypeDescription = "Ultra Plus Reflect";
                break;
        }

        return deviceTypeDescription;
    }

    /**
     * Translate the OneTouchError into a human-readable string.
     * @param oneTouchError OneTouchError
     * @return String
     */
    public static String describeError(OneTouchError oneTouchError) {
        // Any constant without a case below, including ones added to the enum later, returns "No
        // Error", so a new error constant needs a case here to get its own label.
        String oneTouchErrorDescription = "No Error";

        switch (oneTouchError) {
            case MANAGER_NOT_READY:
                oneTouchErrorDescription = "Manager Not Ready";
                break;
            case BLUETOOTH_OFF:
                oneTouchErrorDescription = "Bluetooth Off";
                break;
            case BLUETOOTH_NOT_SUPPORTED:
                oneTouchErrorDescription = "Bluetooth Not Supported";
                break;
            case DEVICE_NOT_PAIRED:
                oneTouchErrorDescription = "Device Not Paired";
                break;
            case FAILED_TO_CONNECT:
                oneTouchErrorDescription = "Failed To Connect";
                break;
            case OPERATION_FAILED:
                oneTouchErrorDescription = "Operation Failed";
                break;
            case OPERATION_TIMED_OUT:
                oneTouchErrorDescription = "Operation Timed Out";
                break;
            case INVALID_PARAMETER:
                oneTouchErrorDescription = "Invalid Parameter";
                break;
            case INSUFFICIENT_POWER:
                oneTouchErrorDescription = "Insufficient Power";
                break;
            case OPERATION_NOT_SUPPORTED_BY_DEVICE:
                oneTouchErrorDescription = "Operation Not Supported By Device";
                break;
        }

        return oneTouchErrorDescription;
    }

    /**
     * Translate an EventTag into a human-readable string.
     * @param eventTag EventTag
     * @return String
     */
    private static String describeEventTag(EventTag eventTag) {
        // Private helper for describeEventTags; an event tag without a case below is labelled "No
        // Tag".
        String eventTagDescription = "No Tag";

        switch (eventTag) {
            case CARBS:
                eventTagDescription = "Carbs";
                break;
            case STRESS:
                eventTagDescription = "Stress";
                break;
            case ILLNESS:
                eventTagDescription = "Illness";
                break;
            case MEDICINE:
                eventTagDescription = "Medicine";
                break;
            case EXERCISE:
                eventTagDescription = "Exercise";
                break;
            case MOOD:
                eventTagDescription = "Mood";
                break;
            case GLUCOSE:
                eventTagDescription = "Glucose";
                break;
            case INSULIN:
                eventTagDescription = "Insulin";
                break;
        }

        return eventTagDescription;
    }

    /**
     * Translate a collection of EventTags into a collection of human-readable strings.
     * @param eventTags ArrayList<EventTag>
     * @return ArrayList<String>
     */
    public static ArrayList<String> describeEventTags(ArrayList<EventTag> eventTags) {
        // The result holds one label per input tag in the same order, e.g. [CARBS, MOOD] gives
        // ["Carbs", "Mood"]; an empty input gives an empty list, and a null list or null element
        // throws NullPointerException.
        ArrayList<String> eventTagDescriptions = new ArrayList<>();

        for (EventTag eventTag : eventTags) {
            // Each element goes through the same switch as the single-tag method, so unlisted tags
            // become "No Tag" entries rather than being dropped.
            eventTagDescriptions.add(describeEventTag(eventTag));
        }

        return eventTagDescriptions;
    }
}
