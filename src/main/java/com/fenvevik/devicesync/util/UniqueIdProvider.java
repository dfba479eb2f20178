package com.fenvevik.devicesync.util;

import android.content.Context;

import java.util.UUID;

/**
 * Supplies one random identifier per install, shared by all callers in the process.
 */
public class UniqueIdProvider {

    private static String cachedId = null;

    /*
    The id is generated once and then stored in the analytics preferences.
     */
    public static String getUniqueId(Context context){
        // The unsynchronized check lets two threads racing on first use each generate a UUID. The
        // one stored last wins.
        if(cachedId == null){
            cachedId = AnalyticsPrefs.getString2(context, "UNIQUE_ID");
            if(cachedId == null){
                cachedId = UUID.randomUUID().toString();
                AnalyticsPrefs.putString(context, "UNIQUE_ID", cachedId);
            }
        }
        return cachedId;
    }
}
