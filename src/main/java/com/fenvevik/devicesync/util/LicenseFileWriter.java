/*
 * Writes an object's toString() text to json/license-detail.json under the app's internal files
 * directory, creating the json folder on first use and replacing any earlier file.
 */
package com.fenvevik.devicesync.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LicenseFileWriter {
    private File jsonDir;

    public LicenseFileWriter(Context context) {
        Context ctx = context.getApplicationContext();
        File filesDir = ctx.getFilesDir();
        jsonDir = new File(filesDir, "json");
    }

    public void writeLicenseDetail(Object object) {
        if (!jsonDir.exists()) {
            jsonDir.mkdir();
        }
        File gpxfile = new File(jsonDir, "license-detail.json");
        // FileWriter without append mode truncates the file; try-with-resources closes it, and an
        // IOException is only logged, so callers get no failure signal.
        try (FileWriter writer = new FileWriter(gpxfile)) {
            writer.append(object.toString());
            writer.flush();
        } catch (IOException e) {
            Log.e(LicenseFileWriter.class.getName(), e.getLocalizedMessage(), e);
        }
    }
}
