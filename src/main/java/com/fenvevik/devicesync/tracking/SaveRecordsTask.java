/*
 * Writes a batch of analytics records on a background thread. Only when the repository reports
 * success does it hand the same list to onRecordsSaved on the main thread.
 */
package com.fenvevik.devicesync.tracking;

import android.content.Context;
import android.os.AsyncTask;

import com.fenvevik.devicesync.database.AnalyticsEventRecord;
import com.fenvevik.devicesync.database.RecordRepository;
import com.fenvevik.devicesync.database.RecordWriter;

import java.util.List;

class SaveRecordsTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private List<AnalyticsEventRecord> records;
    private RecordWriter callback;

    SaveRecordsTask(Context context, List<AnalyticsEventRecord> records, RecordWriter callback) {
        this.context = context;
        this.records = records;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return RecordRepository.getInstance(context).saveRecords(records);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A false result skips the callback, so this batch triggers no flush and no GA upload.
        if (result) callback.onRecordsSaved(records);
    }
}
