/*
 * Top-level Gson model of a license response that wraps a timestamp, an error value and a
 * LicenseDetail body, of which only the body has a getter.
 */
package com.fenvevik.devicesync.license.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A license response.
 *
 */
public class LicenseResponse {
    @SerializedName("timestamp")
    @Expose
    private String timestamp;
    @SerializedName("error")
    @Expose
    private Object error;
    @SerializedName("responseBody")
    @Expose
    private LicenseDetail responseBody;

    public LicenseDetail getResponseBody() {
        return responseBody;
    }
}
