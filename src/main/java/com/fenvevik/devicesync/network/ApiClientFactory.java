/*
 * Builds Retrofit service objects for the cloud service. Both getters create their interface over
 * one shared Retrofit instance, which is built on first use with the BuildConfig base URL and a
 * Gson converter. AppService fetches the licence and posts stored analytics events, and
 * AnalyticsService sends one collect hit per call. Callers get a Call back and choose whether to
 * execute or enqueue it.
 */
package com.fenvevik.devicesync.network;

import com.fenvevik.devicesync.BuildConfig;
import com.fenvevik.devicesync.license.model.LicenseResponse;
import com.fenvevik.devicesync.network.model.AnalyticsEvent;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Retrofit clients of the cloud service at BuildConfig.MCK_CLOUD_URL, with Gson for the models.
 */
public final class ApiClientFactory {

    /**
     * Licence and event upload calls.
     */
    public interface AppService {
        /**
         * Headers are passed as a whole map, so the caller chooses every header sent with the
         * licence request.
         */
        @GET("license")
        Call<LicenseResponse> getLicense(@HeaderMap Map<String, String> headers);

        @POST("events")
        Call<Void> postEvents(@Header("apiKey") String apiKey, @Body List<AnalyticsEvent> events);
    }

    /**
     * Google Analytics style hits: one call per event, its parameters as a query.
     */
    public interface AnalyticsService {
        /**
         * The event's parameters become query parameters, and the language is added as ul.
         */
        @POST("collect")
        Call<Void> collect(@QueryMap Map<String, String> params, @Query("ul") String language);
    }

    private static Retrofit retrofit;

    private ApiClientFactory() {
    }

    private static Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BuildConfig.MCK_CLOUD_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * Each call creates a new proxy, but the Retrofit instance behind it is shared.
     */
    public static AppService getAppService() {
        return getRetrofit().create(AppService.class);
    }

    public static AnalyticsService getAnalyticsService() {
        return getRetrofit().create(AnalyticsService.class);
    }
}
