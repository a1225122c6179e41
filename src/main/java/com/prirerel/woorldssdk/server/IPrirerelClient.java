/*
 * Retrofit declaration of the SDK's server endpoints: each method POSTs its first argument as the
 * JSON request body to a fixed /api path and passes the parsed reply to the given Callback. The
 * void return with a Callback parameter makes each call asynchronous. This Callback is Retrofit's
 * own type, not PrirerelClient.Callback.
 */
package com.prirerel.woorldssdk.server;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;

public interface IPrirerelClient {
    /**
     * Method used for signing up or logging in
     * @param loginInfo  LoginInfo structure used as body
     * @param callback receives the LoginResponse server response
     *
     */
    @POST("/api/device_login")
    @Headers({"Accept: */*" })
    public void login(@Body LoginInfo loginInfo, Callback<LoginResponse> callback);

    /**
     * Sends the seen access points and location; the reply carries Woorlds and notification data.
     */
    @POST("/api/find")
    @Headers({"Accept: */*" })
    public void find(@Body WifiAndLocationData wifiData, Callback<PrirerelResponse> callback);

    @POST("/api/track")
    @Headers({"Accept: */*" })
    public void track(@Body CustomEvents customEvents, Callback<CustomEventsResponse> callback);

    @POST("/api/app_state_change")
    @Headers({"Accept: */*" })
    public void appStateChange(@Body StateChangeData stateChangeData, Callback<Response> callback);

    @POST("/api/set_captive_data")
    @Headers({"Accept: */*" })
    public void setCaptiveData(@Body CaptiveData captiveData, Callback<Response> callback);

    @POST("/api/set_sdk_custom_data")
    @Headers({"Accept: */*" })
    public void sendCustomData(@Body CustomData customData, Callback<Response> callback);

    /**
     * Shares the track reply type, so campaign replies also carry notification fields.
     */
    @POST("/api/campaign_track")
    @Headers({"Accept: */*" })
    public void campaignTrack(@Body CampaignTrackEvents campaignTrackEvents, Callback<CustomEventsResponse> callback);
}
