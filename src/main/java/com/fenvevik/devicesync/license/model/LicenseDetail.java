/*
 * Read-only holder for the license details that Gson fills from a JSON response body; each field
 * is bound to a JSON key by @SerializedName and marked with @Expose, and only getters are offered,
 * so the values come solely from deserialization.
 */
package com.fenvevik.devicesync.license.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * License details carried in the body of a license response.
 *
 */
public class LicenseDetail {
    @SerializedName("licenseStatus")
    @Expose
    private String licenseStatus;
    @SerializedName("expiryDate")
    @Expose
    private String expiryDate;
    @SerializedName("analyticsLevel")
    @Expose
    private String analyticsLevel;
    @SerializedName("licenseSignature")
    @Expose
    private String licenseSignature;
    /**
     * The JSON key is singular but holds an array of strings; the field stays null when the key is
     * missing from the response.
     */
    @SerializedName("iosBundleId")
    @Expose
    private List<String> iosBundleIds = null;
    @SerializedName("androidBundleId")
    @Expose
    private List<String> androidBundleIds = null;

    public String getAnalyticsLevel() {
        return analyticsLevel;
    }

    public List<String> getAndroidBundleIds() {
        return androidBundleIds;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public List<String> getIosBundleIds() {
        return iosBundleIds;
    }

    public String getLicenseSignature() {
        return licenseSignature;
    }

    public String getLicenseStatus() {
        return licenseStatus;
    }
}
