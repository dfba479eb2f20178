/*
 * Uploads analytics by two paths. Per-label hits go to the Google Analytics collect endpoint, and
 * batches of stored records go to the app service. Each path does nothing when the inherited
 * isTrackingEnabled returns false. Each reports back through SyncCallback only after a successful
 * response. Requests are queued with Retrofit's enqueue, so the callbacks run later, after these
 * methods have returned.
 */
package com.fenvevik.devicesync.tracking;

import android.content.Context;

import com.google.gson.Gson;
import com.fenvevik.devicesync.analytics.enums.AnalyticsEventAction;
import com.fenvevik.devicesync.analytics.enums.AnalyticsEventCategory;
import com.fenvevik.devicesync.analytics.enums.AnalyticsEventLabel;
import com.fenvevik.devicesync.analytics.enums.GAEventLabel;
import com.fenvevik.devicesync.database.AnalyticsEventRecord;
import com.fenvevik.devicesync.network.ApiClientFactory;
import com.fenvevik.devicesync.network.SyncCallback;
import com.fenvevik.devicesync.network.model.AnalyticsEvent;
import com.fenvevik.devicesync.network.model.BgRecordData;
import com.fenvevik.devicesync.util.AnalyticsEventMapper;
import com.fenvevik.devicesync.util.DateFormatter;
import com.fenvevik.devicesync.util.UniqueIdProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnalyticsReporter extends AnalyticsSender {
    private static AnalyticsReporter instance;

    /**
     * Counts successful GA responses in the current batch. It is reset to 0 each time a new batch
     * starts.
     */
    private int sentCount = 0;

    private Context context;

    /**
     * Created lazily. The context from the first call is kept, and any context passed in a later
     * call is ignored.
     */
    public static AnalyticsReporter getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsReporter(context);
        }
        return instance;
    }

    private AnalyticsReporter(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Sends one request per map entry. onSyncComplete fires only when the success count equals the
     * map size, so an empty map never fires it, and a failed request only prints its stack trace.
     */
    private void sendGaEvents(final HashMap<GAEventLabel, String> map, final SyncCallback callback) {
        if (isTrackingEnabled()) {
            sentCount = 0;
            for (Map.Entry<GAEventLabel, String> entry : map.entrySet()) {
                Map<String, String> params = new HashMap<>(buildGaParams());
                // The map value becomes the GA event label, the GAEventLabel's text becomes the
                // event action, and the mapped category becomes the event category.
                params.put("el", entry.getValue());
                params.put("ea", entry.getKey().getEventLabelString());
                params.put("ec", AnalyticsEventMapper.toGaCategory(entry.getKey()));
                // The cid is this device's unique id, sent with every hit.
                params.put("cid", UniqueIdProvider.getUniqueId(context));

                ApiClientFactory.getAnalyticsService().collect(params, "en").enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful()) {
                            sentCount++;
                            // With three entries, the third successful response raises sentCount
                            // to 3 and fires onSyncComplete once. If one of the three fails, the
                            // count stays at 2.
                            if (sentCount == map.size()) {
                                callback.onSyncComplete();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * The whole list goes in one call. onDeleteStale runs only on a 2xx response, and nothing
     * else happens on failure.
     */
    private void sendSyncEvents(List<AnalyticsEvent> list, final SyncCallback callback) {
        if (isTrackingEnabled()) {
            // Posts the whole list with the API key inherited from AnalyticsSender.
            ApiClientFactory.getAppService().postEvents(getApiKey(), list).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.isSuccessful()) {
                        callback.onDeleteStale();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    }

    /**
     * Builds the event that is appended to every upload. Its action and category come from the
     * SERVER_SYNC_TIME label through AnalyticsEventMapper. Its timestamp and its data value each
     * come from a separate DateFormatter.formatNow call.
     */
    private AnalyticsEvent buildServerSyncEvent() {
        AnalyticsEventAction eventAction = AnalyticsEventMapper.toAction(AnalyticsEventLabel.SERVER_SYNC_TIME);
        AnalyticsEventCategory eventCategory = AnalyticsEventMapper.toCategory(eventAction);
        BgRecordData bgRecordData = new BgRecordData();
        bgRecordData.setValue(DateFormatter.formatNow());
        AnalyticsEvent event = new AnalyticsEvent();
        event.setUuid(UniqueIdProvider.getUniqueId(context));
        event.setTimestamp(DateFormatter.formatNow());
        event.setAction(eventAction.getEventActionString());
        event.setCategory(eventCategory.getEventCategoryString());
        event.setLabel(AnalyticsEventLabel.SERVER_SYNC_TIME.getEventLabelString());
        event.setData(bgRecordData);
        return event;
    }

    private HashMap<String, String> buildGaParams() {
        HashMap<String, String> params = new HashMap<>();

        // Measurement Protocol version 1 with hit type "event". The ua field is the http.agent
        // system property.
        params.put("v", "1");
        params.put("t", "event");
        params.put("tid", "UA-XXXXXXXXX-X");
        params.put("ua", System.getProperty("http.agent"));
        return params;
    }

    /**
     * Keeps only labels that pass shouldTrackGaEvent. If none pass, the empty map means the callback
     * never fires.
     */
    void queueGaEvents(HashMap<GAEventLabel, String> map, SyncCallback callback) {
        // Collects into a new map, so the caller's map is not changed.
        HashMap<GAEventLabel, String> pendingGaEvents = new HashMap<>();
        for (Map.Entry<GAEventLabel, String> e : map.entrySet()) {
            if (shouldTrackGaEvent(e.getKey())) {
                pendingGaEvents.put(e.getKey(), e.getValue());
            }
        }
        sendGaEvents(pendingGaEvents, callback);
    }

    void uploadStoredEvents(List<AnalyticsEventRecord> eventRecords, SyncCallback callback) {
        List<AnalyticsEvent> eventList = new ArrayList<>();
        for (AnalyticsEventRecord eventRecord : eventRecords) {
            // If a record's label is not an exact AnalyticsEventLabel constant name, valueOf
            // throws IllegalArgumentException before anything is sent.
            AnalyticsEventLabel eventLabel = AnalyticsEventLabel.valueOf(eventRecord.getLabel());
            AnalyticsEventAction eventAction = AnalyticsEventMapper.toAction(AnalyticsEventLabel.valueOf(eventRecord.getLabel()));
            AnalyticsEventCategory eventCategory = AnalyticsEventMapper.toCategory(eventAction);
            Gson gson = new Gson();
            BgRecordData bgRecordData = gson.fromJson(eventRecord.getData(), BgRecordData.class);

            // Manually convert target range value from double to int
            if (eventAction.equals(AnalyticsEventAction.TARGET_RANGE_UPDATED) && bgRecordData.getValue() instanceof Double) {
                // For TARGET_RANGE_UPDATED, a Double value is cut toward zero: 70.0 becomes 70 and
                // 99.9 becomes 99. Values for other actions stay as parsed.
                double doubleValue = (double) bgRecordData.getValue();
                bgRecordData.setValue((int) doubleValue);
            }

            AnalyticsEvent event = new AnalyticsEvent();
            event.setUuid(UniqueIdProvider.getUniqueId(context));
            // Uses the record's own generation time, while the server-sync event uses the current
            // time.
            event.setTimestamp(DateFormatter.formatInstant(eventRecord.getGenerationTime()));
            event.setAction(eventAction.getEventActionString());
            event.setCategory(eventCategory.getEventCategoryString());
            event.setLabel(eventLabel.getEventLabelString());
            event.setData(bgRecordData);
            eventList.add(event);
        }
        // The server-sync event is added last, so an empty record list still posts a list holding
        // that one event.
        eventList.add(buildServerSyncEvent());
        sendSyncEvents(eventList, callback);
    }
}
