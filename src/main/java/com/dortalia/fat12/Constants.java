/*
 * Package-private string constants in two groups: five field labels, from RECORDTYPE to
 * RECORDLOGINDEX, and then record type names.
 */
package com.dortalia.fat12;

public class Constants {
    /**
     * The labels mix case styles ("Recordtype", "RecordCount", "timestamp"), so code that matches
     * them must use these constants and not retyped text.
     */
    static final String RECORDTYPE = "Recordtype";
    static final String RECORDCOUNT ="RecordCount";
    static final String RECORDTIMESTAMP = "timestamp";
    static final String RECORDVALUE = "value";
    static final String RECORDLOGINDEX = "logIndex";
    /**
     * From here on, each value is the constant's name without the RECORDTYPE prefix, upper case,
     * with underscores between words, for example RECORDTYPETERMINATEBOLUS gives TERMINATE_BOLUS.
     */
    static final String RECORDTYPEUNKNOWN = "UNKNOWN";
    static final String RECORDTYPEBLOODGLUCOSE = "BLOOD_GLUCOSE";
    static final String RECORDTYPEBOLUS = "BOLUS";
    static final String RECORDTYPESUSPEND = "SUSPEND";
    static final String RECORDTYPERESUME = "RESUME";
    static final String RECORDTYPETERMINATEBOLUS = "TERMINATE_BOLUS";
    static final String RECORDTYPETERMINATEBASAL = "TERMINATE_BASAL";
    static final String RECORDTYPEBASALRATE = "BASAL_RATE";
    static final String RECORDTYPEALARM = "ALARM";
    static final String RECORDTYPECARB = "CARB";
    static final String RECORDTYPESUGGESTEDCALC = "SUGGESTED_CALC";
    static final String RECORDTYPEENDMARKER = "END_MARKER";
    static final String RECORDTYPEDATECHANGE = "DATE_CHANGE";
    static final String RECORDTYPETIMECHANGE = "TIME_CHANGE";
    static final String RECORDTYPEPUMPALARM = "PUMP_ALARM";
    static final String RECORDTYPEACTIVATE = "ACTIVATE";
    static final String RECORDTYPEDEACTIVATE = "DEACTIVATE";
    static final String RECORDTYPEDOWNLOAD = "DOWNLOAD";
    static final String RECORDTYPEREMOTEHAZARDALARM = "REMOTE_HAZARD_ALARM";
    static final String RECORDTYPEOCCLUSION = "OCCLUSION";
}
