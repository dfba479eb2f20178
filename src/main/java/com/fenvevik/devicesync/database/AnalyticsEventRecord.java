/*
 * A plain holder for one analytics event row: an integer id, the Instant the event was generated,
 * a label and a string of event data. RecordDaoImpl fills it from cursor columns and binds its
 * fields on insert.
 */
package com.fenvevik.devicesync.database;

import org.threeten.bp.Instant;

public class AnalyticsEventRecord {

    /**
     * Defaults to 0. On insert, an id of 0 becomes NULL, so the database assigns the next
     * autoincrement value.
     */
    private int id;

    private Instant generationTime;

    private String label;

    private String data;

    public String getData() {
        return data;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setGenerationTime(Instant generationTime) {
        this.generationTime = generationTime;
    }

    public Instant getGenerationTime() {
        return generationTime;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
