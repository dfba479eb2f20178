/*
 * Turns glucose readings, target ranges and other events into stored analytics records, and drives
 * their upload. Each record method builds a BgRecordData payload, buildRecord serialises it to
 * JSON, and SaveRecordsTask saves it. When a saved batch includes BG_RECORD_INFO,
 * flushStoredEvents loads everything stored before now and hands it to AnalyticsReporter. After a
 * sync, onDeleteStale removes records before EVENT_UPLOAD_TIME, and onSyncComplete stamps
 * UPLOAD_TIME, which gates the daily Google Analytics upload. Task callbacks arrive on the main
 * thread.
 */
package com.fenvevik.devicesync.tracking;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.google.gson.Gson;
import com.fenvevik.devicesync.BuildConfig;
import com.fenvevik.devicesync.analytics.enums.AnalyticsEventLabel;
import com.fenvevik.devicesync.analytics.enums.AnalyticsTrackingFlag;
import com.fenvevik.devicesync.analytics.enums.GAEventLabel;
import com.fenvevik.devicesync.database.AnalyticsEventRecord;
import com.fenvevik.devicesync.database.RecordWriter;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.model.BloodGlucoseRecord;
import com.fenvevik.devicesync.network.SyncCallback;
import com.fenvevik.devicesync.network.model.BgRecordData;
import com.fenvevik.devicesync.util.AnalyticsPrefs;
import com.fenvevik.devicesync.util.DateFormatter;
import com.fenvevik.devicesync.util.EnumLabels;
import com.fenvevik.devicesync.util.FeatureFlags;
import com.fenvevik.devicesync.util.UniqueIdProvider;
import com.fenvevik.devicesync.verification.LicenseChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.threeten.bp.Instant;

/**
 * Public MCK Analytics logging class
 */
public class AnalyticsTracker extends AnalyticsSender {

    private static AnalyticsTracker instance;
    private Context context;
    /**
     * Reassigned by each record method; buildRecord turns it into JSON at once, so replacing it
     * later leaves records already built unchanged.
     */
    private BgRecordData payload;

    private AnalyticsTracker(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Creates the tracker on the first call only. Later calls return that instance and ignore
     * their context argument.
     */
    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    /**
     * Stamps the record with the label's string form and the current time. The payload becomes a
     * JSON snapshot at this moment.
     */
    private AnalyticsEventRecord buildRecord(BgRecordData payload, AnalyticsEventLabel label) {
        AnalyticsEventRecord record = new AnalyticsEventRecord();
        record.setId(0);
        record.setGenerationTime(Instant.now());
        record.setLabel(label.toString());
        record.setData(new Gson().toJson(payload));
        return record;
    }

    /**
     * Saving runs off the main thread; recordCallback.onRecordsSaved fires only if the repository
     * reports success.
     */
    private void uploadRecords(ArrayList<AnalyticsEventRecord> recordList) {
        new SaveRecordsTask(context, recordList, recordCallback).execute();
    }

    /**
     * Passed to AnalyticsReporter for both the stored-event upload and the GA upload.
     * onSyncComplete stamps UPLOAD_TIME, which restarts the 24-hour wait that
     * uploadGoogleAnalytics checks.
     */
    private SyncCallback syncCallback = new SyncCallback() {
        @Override
        public void onSyncComplete() {
            AnalyticsPrefs.putLong(context, "UPLOAD_TIME", Instant.now().toEpochMilli());
        }

        @Override
        public void onDeleteStale() {
            // EVENT_UPLOAD_TIME holds the cutoff written by the latest flushStoredEvents, so this
            // removes the records that the flush loaded and keeps any saved after it.
            long lastUploadTime = AnalyticsPrefs.getLong2(context, "EVENT_UPLOAD_TIME");
            Instant lastUpload = Instant.ofEpochMilli(lastUploadTime);
            new DeleteRecordsTask(context, lastUpload, recordCallback).execute();
        }
    };

    private RecordWriter recordCallback = new RecordWriter() {

        @Override
        public void onRecordsDeleted() {
            // Moves the cutoff to now once deletion is done.
            AnalyticsPrefs.putLong(context, "EVENT_UPLOAD_TIME", Instant.now().toEpochMilli());
        }

        @Override
        public void onRecordsLoaded(List<AnalyticsEventRecord> records) {
            // An empty load starts no upload, so syncCallback does not run and nothing is deleted
            // or stamped.
            if (records.size() > 0)
                AnalyticsReporter.getInstance(context).uploadStoredEvents(records, syncCallback);
        }

        @Override
        public void onRecordsSaved(List<AnalyticsEventRecord> records) {
            // Only a batch with at least one BG_RECORD_INFO record triggers a flush and a GA
            // upload. Other events stay stored until a later reading batch, a recordReadings call
            // with nothing new, or startSession.
            boolean didRecord = false;
            for (AnalyticsEventRecord record : records) {
                if (record.getLabel().equals(AnalyticsEventLabel.BG_RECORD_INFO.toString())) {
                    didRecord = true;
                }
            }
            if (didRecord && FeatureFlags.isEnabled()) {
                flushStoredEvents();
                uploadGoogleAnalytics();
            }
        }
    };

    /**
     * Makes sure this install has its analytics id before any event is built.
     */
    public void initialize() {
        UniqueIdProvider.getUniqueId(context);
    }

    /**
     * A new session sends what earlier sessions stored, and Google Analytics when it is due.
     */
    public void startSession() {
        flushStoredEvents();
        uploadGoogleAnalytics();
    }

    /**
     * The label comes from the stored BG_TARGET_RANGE type, not from the caller. For example, a
     * stored BEFORE_MEAL_HIGH with value 140 becomes one BEFORE_MEAL_HIGH record carrying 140.
     * Unlike recordEvent, this method makes no licence check.
     */
    public void recordTargetRange(int value) {
        if (FeatureFlags.isEnabled()) {
            ArrayList<AnalyticsEventRecord> recordList = new ArrayList<>();
            String targetRangeType = AnalyticsPrefs.getString2(context, "BG_TARGET_RANGE");
            payload = new BgRecordData();
            payload.setValue(value);
            AnalyticsEventLabel analyticsEventLabel = null;

            switch (BloodGlucoseTargetType.valueOf(targetRangeType)) {
                case LOW:
                    analyticsEventLabel = AnalyticsEventLabel.TARGET_RANGE_LOW;
                    break;

                case HIGH:
                    analyticsEventLabel = AnalyticsEventLabel.TARGET_RANGE_HIGH;
                    break;

                case BEFORE_MEAL_LOW:
                    analyticsEventLabel = AnalyticsEventLabel.BEFORE_MEAL_LOW;
                    break;

                case BEFORE_MEAL_HIGH:
                    analyticsEventLabel = AnalyticsEventLabel.BEFORE_MEAL_HIGH;
                    break;

                case AFTER_MEAL_LOW:
                    analyticsEventLabel = AnalyticsEventLabel.AFTER_MEAL_LOW;
                    break;

                case AFTER_MEAL_HIGH:
                    analyticsEventLabel = AnalyticsEventLabel.AFTER_MEAL_HIGH;
                    break;
            }

            if (shouldTrackEvent(analyticsEventLabel)) {
                AnalyticsEventRecord record = buildRecord(payload, analyticsEventLabel);
                recordList.add(record);
                uploadRecords(recordList);
            }
        }
    }

    /**
     * Needs both the feature flag and a licence. ERROR data gets a prefix, so "timeout" is stored
     * as "Meter Communication Error: timeout"; other labels keep their data as given.
     */
    public void recordEvent(AnalyticsEventLabel analyticsEventLabel, String data) {
        if (FeatureFlags.isEnabled() && LicenseChecker.isLicensed(context)) {
            if (shouldTrackEvent(analyticsEventLabel)) {
                ArrayList<AnalyticsEventRecord> recordList = new ArrayList<>();
                payload = new BgRecordData();
                if (analyticsEventLabel.equals(AnalyticsEventLabel.ERROR)) {
                    payload.setValue("Meter Communication Error: " + data);
                } else {
                    payload.setValue(data);
                }
                AnalyticsEventRecord record = buildRecord(payload, analyticsEventLabel);
                recordList.add(record);
                uploadRecords(recordList);
            }
        }
    }

    /**
     * Packs the whole map into one record under the caller's label. Each type fills its matching
     * field, and types absent from the map leave their field unset.
     */
    public void recordTargetRanges(HashMap<BloodGlucoseTargetType, Integer> targetRanges, AnalyticsEventLabel label) {
        if (FeatureFlags.isEnabled()) {
            if (shouldTrackEvent(label)) {
                ArrayList<AnalyticsEventRecord> recordList = new ArrayList<>();
                payload = new BgRecordData();
                Set<Entry<BloodGlucoseTargetType, Integer>> entrySet = targetRanges.entrySet();
                for (Entry<BloodGlucoseTargetType, Integer> thisRange : entrySet) {
                    switch (thisRange.getKey()) {
                        case LOW:
                            payload.setLow(thisRange.getValue());
                            break;

                        case HIGH:
                            payload.setHigh(thisRange.getValue());
                            break;

                        case BEFORE_MEAL_LOW:
                            payload.setBeforeMealLow(thisRange.getValue());
                            break;

                        case BEFORE_MEAL_HIGH:
                            payload.setBeforeMealHigh(thisRange.getValue());
                            break;

                        case AFTER_MEAL_LOW:
                            payload.setAfterMealLow(thisRange.getValue());
                            break;

                        case AFTER_MEAL_HIGH:
                            payload.setAfterMealHigh(thisRange.getValue());
                            break;
                    }
                }
                AnalyticsEventRecord record = buildRecord(payload, label);
                recordList.add(record);
                uploadRecords(recordList);
            }
        }
    }

    /**
     * All new readings go out in a single save. If none are new, or the label is not tracked, it
     * flushes and uploads GA directly, because no save would trigger onRecordsSaved. Nothing
     * happens when the feature flag is off.
     */
    public void recordReadings(List<BloodGlucoseRecord> histories, AnalyticsEventLabel label) {
        ArrayList<AnalyticsEventRecord> recordList = new ArrayList<>();

        if (FeatureFlags.isEnabled()) {
            if (shouldTrackEvent(label)) {
                String uom = AnalyticsPrefs.getString2(context, "UNIT_OF_MEASURE");

                // Sorts the caller's list in place by date so that the LAST_BG_RECORD_DATE
                // watermark only grows. Example: with watermark 1000 and dates 1500, 900, 1200,
                // the sort gives 900, 1200, 1500. 900 is skipped, 1200 and 1500 are recorded, and
                // the watermark ends at 1500. Unsorted, 1500 would come first and 1200 would then
                // be skipped.
                Collections.sort(histories, (record1, record2) -> Instant.ofEpochMilli(record1.getDate()).compareTo(Instant.ofEpochMilli(record2.getDate())));

                for (BloodGlucoseRecord thisRecord : histories) {
                    // The watermark is read and written for each reading, so of two readings with
                    // the same date only the first is recorded; the second fails the strict
                    // comparison.
                    if (thisRecord.getDate() > AnalyticsPrefs.getLong2(context, "LAST_BG_RECORD_DATE")) {
                        AnalyticsPrefs.putLong(context, "LAST_BG_RECORD_DATE", thisRecord.getDate());
                        payload = new BgRecordData();
                        payload.setBgValue(thisRecord.getValue());
                        payload.setReadingTime(DateFormatter.formatUtcMillis(thisRecord.getDate()));
                        payload.setTestType(EnumLabels.describeTestType(thisRecord.getTestType()));
                        payload.setMealTag(EnumLabels.describeMealTag(thisRecord.getMealTag()));
                        payload.setCommentType(EnumLabels.describeComment(thisRecord.getComment()));
                        payload.setBatteryLevel(thisRecord.getBatteryLevel());
                        payload.setErrorRecord(EnumLabels.describeRecordError(thisRecord.getError()));
                        payload.setEventTag(EnumLabels.describeEventTags(thisRecord.getEventTags()));
                        // The unit defaults to mg/dL when none has been stored.
                        payload.setUnitOfMeasure(uom != null ? uom : "mg/dL");
                        AnalyticsEventRecord record = buildRecord(payload, label);
                        recordList.add(record);
                    }
                }
            }

            if (recordList.size() > 0) {
                uploadRecords(recordList);
            } else {
                flushStoredEvents();
                uploadGoogleAnalytics();
            }
        }
    }

    /**
     * A name goes through valueOf before it is stored, so an unknown name throws
     * IllegalArgumentException and nothing changes. Null only clears the enabled flag; the old
     * level string stays stored but is ignored while tracking is disabled.
     */
    public void setTrackingFlag(String trackingFlag) {
        if (trackingFlag != null) {
            AnalyticsPrefs.putString(context, "ANALYTICS_TRACKING_FLAG",
                    AnalyticsTrackingFlag.valueOf(trackingFlag).toString());

            AnalyticsPrefs.putBoolean(context, "IS_ANALYTICS_FLAG_ENABLED",
                    true);
        } else {
            AnalyticsPrefs.putBoolean(context, "IS_ANALYTICS_FLAG_ENABLED",
                    false);
        }
    }

    /**
     * Uses one instant both as the stored EVENT_UPLOAD_TIME and as the load cutoff, so the later
     * stale delete matches the loaded set. The time is written first, so it is in place before the
     * load result arrives.
     */
    public void flushStoredEvents() {
        Instant now = Instant.now();
        AnalyticsPrefs.putLong(context, "EVENT_UPLOAD_TIME", now.toEpochMilli());
        new LoadRecordsTask(context, now, recordCallback).execute();
    }

    /**
     * Runs only when 24 hours have passed since UPLOAD_TIME and the app is licensed. The bundle id
     * here is the plain package name, not the encrypted one used in the headers, and all seven
     * values are queued together.
     */
    public void uploadGoogleAnalytics() {
        if (isUploadDue("UPLOAD_TIME") && LicenseChecker.isLicensed(context)) {
            //Get phone information
            String deviceModel = Build.MODEL;
            String mckBundleId = context.getApplicationContext().getPackageName();
            ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();
            String mckClientName = applicationInfo.loadLabel(context.getPackageManager()).toString();
            String phoneOsVersion = Build.VERSION.RELEASE;
            String mckVersion = BuildConfig.VERSION_NAME;
            String phoneOs = "Android";
            String uuid = UniqueIdProvider.getUniqueId(context);

            HashMap<GAEventLabel, String> map = new HashMap<>();
            map.put(GAEventLabel.EVENT_DEVICE_MODEL, deviceModel);
            map.put(GAEventLabel.EVENT_BUNDLE_ID, mckBundleId);
            map.put(GAEventLabel.EVENT_OS_VERSION, phoneOsVersion);
            map.put(GAEventLabel.EVENT_CLIENT_NAME, mckClientName);
            map.put(GAEventLabel.EVENT_MCK_VERSION, mckVersion);
            map.put(GAEventLabel.EVENT_DEVICE_OS, phoneOs);
            map.put(GAEventLabel.UUID, uuid);

            //Send GA
            AnalyticsReporter.getInstance(context).queueGaEvents(map, syncCallback);
        }
    }
}
