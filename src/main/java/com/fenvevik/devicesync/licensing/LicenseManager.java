/*
 * Fetches the license from the app service and persists its status, timestamps and details.
 * refreshLicense runs a chain of guards, then sends an asynchronous request. Its callback sets the
 * tracking flag, stores the status in preferences and writes the license file. The syncing flag is
 * shared by the guard and the callback, and it blocks a new request while one is pending. The
 * grace-period check reads the lapse time that storeLicenseStatus records.
 */
package com.fenvevik.devicesync.licensing;

import android.content.Context;

import com.fenvevik.devicesync.tracking.AnalyticsSender;
import com.fenvevik.devicesync.tracking.AnalyticsTracker;
import com.fenvevik.devicesync.network.ApiClientFactory;
import com.fenvevik.devicesync.license.model.LicenseDetail;
import com.fenvevik.devicesync.license.model.LicenseResponse;
import com.fenvevik.devicesync.license.model.LicenseStatus;
import com.fenvevik.devicesync.util.AnalyticsPrefs;
import com.fenvevik.devicesync.util.LicenseFileWriter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Analytics license manager
 */
public class LicenseManager extends AnalyticsSender {

    private static LicenseManager instance;

    private Context context;
    private boolean syncing = false;

    private LicenseManager(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Lazily creates the shared instance; the Context from the first call is kept and later
     * arguments are ignored.
     */
    public static LicenseManager getInstance(Context context) {
        if (instance == null) {
            instance = new LicenseManager(context);
        }
        return instance;
    }

    /**
     * Appends each identifier with a trailing comma, then drops the last character: ["a","b"]
     * gives "a,b", and an empty list gives an empty string.
     */
    private String joinIdentifiers(List<String> identifiers) {
        StringBuilder identifierBuilder = new StringBuilder();
        for (String identifier: identifiers) {
            identifierBuilder.append(identifier).append(",");
        }
        String identifiersString = identifierBuilder.toString();
        if (identifiersString.isEmpty()) {
            return identifiersString;
        }
        return identifiersString.substring(0, identifiersString.length() - 1);
    }

    private void submitLicenseUpdate(
            String expiryDate,
            List<String> androidBundleIds,
            List<String> iosBundleIds,
            String signature
    ) {
        // A null identifier list leaves its key out. If a put fails, the error is printed and the
        // partly built body is still written.
        JSONObject body = new JSONObject();
        try {
            body.put("Expires", expiryDate);
            if (androidBundleIds != null) {
                body.put("Android App Identifiers", joinIdentifiers(androidBundleIds));
            }
            if (iosBundleIds != null) {
                body.put("iOS Bundle Identifiers", joinIdentifiers(iosBundleIds));
            }
            body.put("Signature", signature);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LicenseFileWriter fileWriter = new LicenseFileWriter(context);
        fileWriter.writeLicenseDetail(body);
    }

    private void storeLicenseStatus(String status) {
        String oldStatus = AnalyticsPrefs.getString2(context, "KEY_LICENSE_STATUS");
        // Stamps the lapse time only when a previously stored status that was not INACTIVE or
        // EXPIRED becomes one of them. Repeated lapsed results therefore keep the original start
        // of the grace period. Both strings must be LicenseStatus constant names, or valueOf
        // throws.
        if (oldStatus != null
                && (LicenseStatus.valueOf(status).equals(LicenseStatus.INACTIVE)
                    || LicenseStatus.valueOf(status).equals(LicenseStatus.EXPIRED))
                && (!(LicenseStatus.valueOf(oldStatus).equals(LicenseStatus.INACTIVE)
                    || LicenseStatus.valueOf(oldStatus).equals(LicenseStatus.EXPIRED)))) {
            AnalyticsPrefs.putLong(context, "KEY_LICENSE_STATUS_CHANGED", Instant.now().toEpochMilli());
        }
        AnalyticsPrefs.putString(context, "KEY_LICENSE_STATUS", status);
        AnalyticsPrefs.putLong(context, "KEY_LAST_SYNC_TIME", Instant.now().toEpochMilli());
        AnalyticsPrefs.putLong(context, "KEY_LAST_APP_UPDATED", Instant.now().toEpochMilli());
    }

    /**
     * A missing stored status forces a refresh, and so does an app update newer than the last
     * sync. Lapsed licenses refresh only within the grace period, TERMINATE never does, and every
     * other status does.
     */
    private boolean shouldRefreshLicense() {
        String licenseStatus = AnalyticsPrefs.getString2(context, "KEY_LICENSE_STATUS");
        if (licenseStatus == null) {
            return true;
        }

        Instant lastUpdateTime = Instant.ofEpochMilli(AnalyticsPrefs.getLong2(context, "KEY_LAST_APP_UPDATED"));
        Instant lastSyncTime = Instant.ofEpochMilli(AnalyticsPrefs.getLong2(context, "KEY_LAST_SYNC_TIME"));
        if (lastUpdateTime.isAfter(lastSyncTime)) {
            return true;
        }

        switch (LicenseStatus.valueOf(licenseStatus)) {
            case INACTIVE:
            case EXPIRED:
                return isWithinGracePeriod();
            case TERMINATE:
                return false;
            default:
                return true;
        }
    }

    private boolean isWithinGracePeriod() {
        Instant licenseLastSynced = Instant.ofEpochMilli(AnalyticsPrefs.getLong2(context, "KEY_LICENSE_STATUS_CHANGED"));
        // toDays truncates, so 30 days 23 hours after the lapse still counts as within the period,
        // while 31 days does not.
        long daysStale = Duration.between(licenseLastSynced, Instant.now()).toDays();
        return daysStale <= 30;
    }

    /**
     * Guards run in order: a pending request, no network, upload not yet due for
     * KEY_LAST_SYNC_TIME, then the license-state rules. Any failing guard returns without sending.
     */
    public void refreshLicense() {
        if (syncing) {
            return;
        } else if (!isNetworkAvailable()) {
            return;
        } else if (!isUploadDue("KEY_LAST_SYNC_TIME")) {
            return;
        } else if (!shouldRefreshLicense()) {
            return;
        }

        // Set before the call is queued, so a repeated call sees it at once.
        syncing = true;
        Call<LicenseResponse> licenseResponse = ApiClientFactory.getAppService().getLicense(getHeaders());
        licenseResponse.enqueue(new Callback<LicenseResponse>() {
            @Override
            public void onResponse(Call<LicenseResponse> call,
                                   Response<LicenseResponse> response) {
                // Unsuccessful or empty responses change no stored state and only reset syncing.
                if (!response.isSuccessful()) {
                    syncing = false;
                    return;
                }
                if (response.body() == null || response.body().getResponseBody() == null) {
                    syncing = false;
                    return;
                }

                LicenseDetail licenseDetail = response.body().getResponseBody();
                AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
                analyticsTracker.setTrackingFlag(licenseDetail.getAnalyticsLevel());

                storeLicenseStatus(licenseDetail.getLicenseStatus());
                submitLicenseUpdate(
                        licenseDetail.getExpiryDate(),
                        licenseDetail.getAndroidBundleIds(),
                        licenseDetail.getIosBundleIds(),
                        licenseDetail.getLicenseSignature()
                );

                syncing = false;
            }

            @Override
            public void onFailure(Call<LicenseResponse> call, Throwable t) {
                t.printStackTrace();
                syncing = false;
            }
        });
    }
}
