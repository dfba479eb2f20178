/*
 * Reads the stored analytics records before a cutoff instant off the main thread, then passes the
 * list unchanged to onRecordsLoaded on the main thread.
 */
package com.fenvevik.devicesync.tracking;

import android.content.Context;
import android.os.AsyncTask;

import com.fenvevik.devicesync.database.AnalyticsEventRecord;
import com.fenvevik.devicesync.database.RecordRepository;
import com.fenvevik.devicesync.database.RecordWriter;

import java.util.List;

import org.threeten.bp.Instant;

class LoadRecordsTask extends AsyncTask<Void, Void, List<AnalyticsEventRecord>> {

    private Context context;
    private Instant cutoff;
    private RecordWriter callback;

    LoadRecordsTask(Context context, Instant cutoff, RecordWriter callback) {
        this.context = context;
        this.cutoff = cutoff;
        this.callback = callback;
    }

    @Override
    protected List<AnalyticsEventRecord> doInBackground(Void... voids) {
        // The cutoff is the same instant that flushStoredEvents stored, so a later delete using
        // that stored value targets these records.
        return RecordRepository.getInstance(context).getRecordsBefore(cutoff);
    }

    @Override
    protected void onPostExecute(List<AnalyticsEventRecord> result) {
        callback.onRecordsLoaded(result);
    }
}
