/*
 * Deletes stored analytics records before a cutoff instant on a background thread, then calls
 * onRecordsDeleted on the given RecordWriter on the main thread.
 */
package com.fenvevik.devicesync.tracking;

import android.content.Context;
import android.os.AsyncTask;

import com.fenvevik.devicesync.database.RecordRepository;
import com.fenvevik.devicesync.database.RecordWriter;

import org.threeten.bp.Instant;

class DeleteRecordsTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private Instant cutoff;
    private RecordWriter callback;

    /**
     * The tracker passes the instant it read from EVENT_UPLOAD_TIME as the cutoff.
     */
    DeleteRecordsTask(Context context, Instant cutoff, RecordWriter callback) {
        this.context = context;
        this.cutoff = cutoff;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... records) {
        RecordRepository.getInstance(context).deleteRecordsBefore(cutoff);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // doInBackground always returns true, so onRecordsDeleted runs after every deletion.
        if (result) callback.onRecordsDeleted();
    }
}
