/*
 * Reads one file off a FAT12 block device on an AsyncTask background thread and turns it into a
 * single JSONObject for a callback. doInBackground first scans the root directory for the entry
 * whose extension bytes match three fixed values and takes its size. It then reads the cluster
 * chain from cluster 2 into memory and trims it to that size with a bounded stream. The bytes are
 * parsed by IBF and also copied raw for Base64 output, and versions, settings, log descriptions,
 * eleven profiles and every log record are converted to JSON. The delegate gets the result through
 * onPostExecute, or null when reading fails, no log records come out, or the task is cancelled.
 */
package com.dortalia.fat12;

import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.dortalia.fat12.logrecord.ActivateLogRecordDetails;
import com.dortalia.fat12.logrecord.AlarmLogRecordDetails;
import com.dortalia.fat12.logrecord.BasalLogRecordDetails;
import com.dortalia.fat12.logrecord.BloodGlucoseLogRecordDetails;
import com.dortalia.fat12.logrecord.BolusLogRecordDetails;
import com.dortalia.fat12.logrecord.CarbLogRecordDetails;
import com.dortalia.fat12.logrecord.DateChangeLogRecordDetails;
import com.dortalia.fat12.logrecord.DeactivateLogRecordDetails;
import com.dortalia.fat12.logrecord.DeletedLogRecordDetails;
import com.dortalia.fat12.logrecord.DownloadLogRecordDetails;
import com.dortalia.fat12.logrecord.EndMarkerLogRecordDetails;
import com.dortalia.fat12.logrecord.IgnoreLogRecordDetails;
import com.dortalia.fat12.logrecord.LogRecord;
import com.dortalia.fat12.logrecord.LogRecordVisitor;
import com.dortalia.fat12.logrecord.OcclusionLogRecordDetails;
import com.dortalia.fat12.logrecord.PumpAlarmDetails;
import com.dortalia.fat12.logrecord.RemoteHazardAlarmLogRecordDetails;
import com.dortalia.fat12.logrecord.ResumeLogRecordDetails;
import com.dortalia.fat12.logrecord.SuggestedCalcLogRecordDetails;
import com.dortalia.fat12.logrecord.SuspendLogRecordDetails;
import com.dortalia.fat12.logrecord.TerminateBasalLogRecordDetails;
import com.dortalia.fat12.logrecord.TerminateBolusLogRecordDetails;
import com.dortalia.fat12.logrecord.TimeChangeLogRecordDetails;
import com.dortalia.fat12.logrecord.UnknownLogRecordDetails;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.io.input.BoundedInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type arguments are String inputs, which doInBackground does not read, Integer progress
 * values, and a JSONObject result that may be null.
 */
public class ReadBufferTask extends AsyncTask<String, Integer, JSONObject > {
    /**
     * The device, allocation table and boot sector are handed to Fat12ClusterChain, which needs
     * all three to follow and read clusters.
     */
    private BlockDeviceDriver blockDevice;
    private FAT12FileAllocationTable fat;
    private Fat12BootSector bootSector;
    /**
     * Counts every record visited, including deleted and ignored ones that turn into empty JSON
     * objects.
     */
    private int logRecordCount=0;
    /**
     * The byte size from the matched root-directory entry. It is set in doInBackground and bounds
     * both the stream given to the parser and the raw copy.
     */
    private int omniPodFileSize = 0;
    /**
     * Called unconditionally by both onPostExecute and onCancelled, so it must be non-null before
     * the task finishes.
     */
    ReadBufferResponse delegate = null;


    /**
     * Receives the parsed file as JSON, or null after a failed read, an empty log, or
     * cancellation.
     */
    public  interface ReadBufferResponse {
        public void  processFinish(JSONObject response);
    }

    /**
     * Only stores the collaborators; no device access happens until the task executes.
     */
    public ReadBufferTask(BlockDeviceDriver dev,FAT12FileAllocationTable fat,Fat12BootSector boot,ReadBufferResponse delegate) {
        this.blockDevice = dev;
        this.fat = fat;
        this.bootSector = boot;
        this.delegate = delegate;
    }

    /**
     * Treats a 1024-byte read as 32-byte FAT directory entries, so it holds at most 32 entries.
     * Returns the 32-bit little-endian size field at offset 28 of the first entry whose bytes 8 to
     * 10 (the 8.3 extension) equal the three tested values. Returns 0 if an entry starting with
     * 0x00 comes first, or if the read throws.
     */
    private int getOmniPodFileSize() {
        try {
            ByteBuffer rootdir = ByteBuffer.allocate(1024);
            // FAT stores multi-byte fields little-endian, and the getInt at offset 28 depends on
            // this order.
            rootdir.order(ByteOrder.LITTLE_ENDIAN);
            // Reads the root directory region from the position given to the driver as 9.
            blockDevice.read(9, rootdir);

            int i = 0;
            while (true) {
                // A zero first byte is the FAT end-of-directory marker, so no later entry can
                // match.
                if (rootdir.get(i * 32) == 0x00)
                    return 0;
                // Only the extension field is compared and name bytes 0 to 7 are not checked, so
                // the first entry with this extension is chosen.
                if (((rootdir.get((i * 32) + 8) == 0x49) && rootdir.get(i * 32 + 9) == 0x42) && (rootdir.get(i * 32 + 10) == 0x46))

                {
                    break;
                }
                i++;
            }

            // Example: a match at i = 3 gives offset 3 * 32 + 28 = 124, which holds the four size
            // bytes of that entry.
            return rootdir.getInt(i * 32 + 28);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, so callers see the same 0 as for a missing entry.
        return 0;
    }

    /**
     * A heap buffer is read from its backing array starting at index 0, whatever the buffer's
     * position. For ByteBuffer.allocate that index is the buffer's first byte. Buffers without an
     * accessible array go through ByteBufferBackedInputStream instead.
     */
    private InputStream asInputStream(ByteBuffer buffer) {
        if (buffer.hasArray()) {
            return new ByteArrayInputStream(buffer.array());
        } else {
            return new ByteBufferBackedInputStream(buffer);
        }
    }

    /**
     * Runs off the main thread. Returns null if the size check or a device read throws
     * IOException, or if no log records result. A partly filled object can still come back when
     * individual JSON puts fail.
     */
    @Override
    protected JSONObject doInBackground(String... param) {
        IBF ibf =null;
        byte[] ibfByteArray = null;
        try {
            // Starts the chain at cluster 2, the first data cluster in FAT.
            Fat12ClusterChain clusterChain = new Fat12ClusterChain(2, blockDevice, fat, bootSector);
            // A result of 0 (entry not found or read error) passes the range check below and leads
            // to an empty bounded stream.
            omniPodFileSize = getOmniPodFileSize();
            // Rejects a negative or implausibly large size from the directory entry.
            if (omniPodFileSize < 0 || omniPodFileSize > Integer.MAX_VALUE - 1024) {
                throw new IOException("invalid file size " + omniPodFileSize);
            }
            // Holds the whole cluster chain, the file's size rounded up to whole clusters.
            ByteBuffer buffer = ByteBuffer.allocate((int) clusterChain.getLength());
            if (buffer == null) {
                throw new IOException("destination is null ");
            }
            // Fills the buffer from offset 0 of the chain. The buffer was sized to the chain
            // length, so the whole chain fits.
            clusterChain.read(0, buffer);
            InputStream bufferInputStream = asInputStream(buffer);
            // Caps reads at omniPodFileSize so the parser never sees the slack bytes after the
            // file's end in its last cluster. Example: with 512-byte clusters and a 1300-byte
            // file, the buffer holds 1536 bytes but only 1300 can be read.
            final BoundedInputStream boundedInputStream = new BoundedInputStream(bufferInputStream, omniPodFileSize);

            // IBF is built from the bounded stream, and its accessors supply every field of the
            // result below.
            ibf = new IBF(boundedInputStream);
            // Sized to the directory entry's value, which the bounded stream will not exceed.
            ibfByteArray = new byte[omniPodFileSize];
            // Rewinds the wrapped stream to its start so the bytes IBF read can be copied again.
            // This depends on the underlying stream supporting reset; ByteArrayInputStream does,
            // and returns to position 0.
            boundedInputStream.reset();
            boundedInputStream.read(ibfByteArray,0,omniPodFileSize);


        } catch (IOException e) {
            // An IOException here ends the task with null, which the delegate then receives
            // through onPostExecute.
            e.printStackTrace();
            return null;
        }
        //populate result node:
        JSONObject result = new JSONObject();
        // A JSONException from any put is printed, and the keys after the failing one are skipped.
        // The object built so far is still used and log records are still added.
        try {
            // NO_WRAP keeps the Base64 text on a single line, without the line breaks that
            // Android's default flag inserts every 76 characters.
            result.put("file",Base64.encodeToString(ibfByteArray, Base64.NO_WRAP));
            // Both versions are stored as their toString text, not as structured JSON.
            result.put("ibfVersion",ibf.ibfVersion().toString());
            result.put("engVersion",ibf.engVersion().toString());
            result.put("eepromSettings",ibf.getEepromSettings().toJson());
            result.put("logDescriptions",ibf.getLogDescriptions().toJson());
            // Profiles 0 to 10 each go under their own key, so eleven profile objects are
            // produced.
            result.put("profile0",ibf.getProfile0().toJson());
            result.put("profile1",ibf.getProfile1().toJson());
            result.put("profile2",ibf.getProfile2().toJson());
            result.put("profile3",ibf.getProfile3().toJson());
            result.put("profile4",ibf.getProfile4().toJson());
            result.put("profile5",ibf.getProfile5().toJson());
            result.put("profile6",ibf.getProfile6().toJson());
            result.put("profile7",ibf.getProfile7().toJson());
            result.put("profile8",ibf.getProfile8().toJson());
            result.put("profile9",ibf.getProfile9().toJson());
            result.put("profile10",ibf.getProfile10().toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Collects one JSON object per log record, in the order logRecords() yields them.
        JSONArray resultArray = new JSONArray();
        try{
            // One Gson instance is reused for every record. Each details object is serialized to a
            // JSON string and reparsed into an org.json JSONObject, so it nests as an object
            // instead of a quoted string.
            Gson gson =new Gson();
            for (final LogRecord logRecord : ibf.logRecords()) {
                // A new object per record, captured by the anonymous visitor, which fills it in
                // place.
                final JSONObject jsonLogRecord = new JSONObject();
                // accept dispatches to the visit overload that matches the record's details type.
                // Each non-empty overload writes Recordtype, logIndex, value and timestamp.
                logRecord.accept(new LogRecordVisitor() {
                    // If any put or the reparse throws, the exception is printed and the record
                    // keeps only the keys written before the failing step.
                    @Override
                    public void visit(PumpAlarmDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "PUMP_ALARM");
                            String detailsJson = gson.toJson(details);
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Unknown details are still emitted, labelled UNKNOWN, with whatever fields
                    // Gson finds on the details object.
                    @Override
                    public void visit(UnknownLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "UNKNOWN");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void visit(OcclusionLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "OCCLUSION");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    @Override
                    public void visit(DownloadLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "DOWNLOAD");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void visit(ResumeLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "RESUME");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void visit(TerminateBasalLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "TERMINATE_BASAL");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void visit(TerminateBolusLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "TERMINATE_BOLUS");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void visit(CarbLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "CARB");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void visit(BloodGlucoseLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "BLOOD_GLUCOSE");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void visit(AlarmLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "ALARM");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void visit(RemoteHazardAlarmLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "REMOTE_HAZARD_ALARM");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void visit(SuggestedCalcLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "SUGGESTED_CALC");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void visit(DateChangeLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "DATE_CHANGE");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void visit(SuspendLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "SUSPEND");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The label is BASAL_RATE rather than BASAL, and consumers must match this
                    // exact string.
                    @Override
                    public void visit(BasalLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "BASAL_RATE");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void visit(BolusLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "BOLUS");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void visit(TimeChangeLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "TIME_CHANGE");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void visit(DeactivateLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "DEACTIVATE");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // End markers are emitted like any other record and do not stop the loop;
                    // iteration ends only when logRecords() is exhausted.
                    @Override
                    public void visit(EndMarkerLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "END_MARKER");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void visit(ActivateLogRecordDetails details) {
                        try {
                            jsonLogRecord.put("Recordtype", "ACTIVATE");
                            jsonLogRecord.put("logIndex", logRecord.getLogIndex());
                            String detailsJson = gson.toJson(details);
                            JSONObject detailsObj = new JSONObject(detailsJson);
                            jsonLogRecord.put("value", detailsObj);
                            jsonLogRecord.put("timestamp", logRecord.timestamp());
                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Writes nothing, so a deleted record still appears in the array as an empty
                    // object.
                    @Override
                    public void visit(DeletedLogRecordDetails details) {

                    }

                    // Writes nothing either, so ignored records also become empty objects in the
                    // array.
                    @Override
                    public void visit(IgnoreLogRecordDetails details) {

                    }
                });
                // Incremented for every record, whether its object was filled, partly filled or
                // left empty.
                logRecordCount++;
                // Appended regardless of content, so the array length equals the number of records
                // visited.
                resultArray.put(jsonLogRecord);
            }
            // An empty array throws away everything built so far, so a file with no log records
            // reaches the delegate the same way as a failed read.
            if(resultArray.length() >0)
                result.put("data",resultArray);
            else
                return null;
        } catch (Exception e) {
            // Catches any exception raised while walking or serializing records, runtime ones
            // included, and reports it as null.
            e.printStackTrace();
            return null;
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer ...progress)
    {


        super.onProgressUpdate(progress);
    }

    /**
     * AsyncTask calls this on the main thread after doInBackground returns, so processFinish runs
     * there too. The result is null in every failure case above.
     */
    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        delegate.processFinish(result);
    }

    /**
     * Called instead of onPostExecute when the task is cancelled. The delegate gets null, the same
     * value it gets after a failed read.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        delegate.processFinish(null);
    }
}
