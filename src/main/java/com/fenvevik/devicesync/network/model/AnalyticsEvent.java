/*
 * Gson model of one analytics event posted to the events endpoint. Each field is written under its
 * SerializedName key, and there are only setters, so callers fill it in and hand it to Gson.
 */
package com.fenvevik.devicesync.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One analytics event as posted to the cloud service.
 */
public class AnalyticsEvent {
    /**
     * Expose only matters when Gson is built to require it; the converter in ApiClientFactory uses
     * a default Gson, which ignores it.
     */
    @SerializedName("uuid")
    @Expose
    private String uuid;
    @SerializedName("timestamp")
    @Expose
    private String timestamp;
    @SerializedName("action")
    @Expose
    private String action;
    @SerializedName("category")
    @Expose
    private String category;
    @SerializedName("label")
    @Expose
    private String label;
    @SerializedName("data")
    @Expose
    private BgRecordData data;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setData(BgRecordData data) {
        this.data = data;
    }
}
