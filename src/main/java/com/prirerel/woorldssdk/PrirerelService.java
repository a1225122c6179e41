package com.prirerel.woorldssdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.prirerel.woorldssdk.client.ExtendedData;
import com.prirerel.woorldssdk.client.LocationData;
import com.prirerel.woorldssdk.client.PrirerelData;
import com.prirerel.woorldssdk.client.WifiData;
import com.prirerel.woorldssdk.client.WoorldInfo;
import com.prirerel.woorldssdk.server.AccessPointInfo;
import com.prirerel.woorldssdk.server.CampaignTrackEvents;
import com.prirerel.woorldssdk.server.CaptiveData;
import com.prirerel.woorldssdk.server.CustomData;
import com.prirerel.woorldssdk.server.CustomEvents;
import com.prirerel.woorldssdk.server.CustomEventsResponse;
import com.prirerel.woorldssdk.server.LoginInfo;
import com.prirerel.woorldssdk.server.LoginResponse;
import com.prirerel.woorldssdk.server.NotificationResponse;
import com.prirerel.woorldssdk.server.PrirerelClient;
import com.prirerel.woorldssdk.server.PrirerelResponse;
import com.prirerel.woorldssdk.server.Response;
import com.prirerel.woorldssdk.server.Segment;
import com.prirerel.woorldssdk.server.StateChangeData;
import com.prirerel.woorldssdk.server.WifiAndLocationData;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The service behind PrirerelSDK: logs the device in with the SDK key it is started with, sends a find to the
 * server when the wifi or location controller reports, hands the answers to the SDK's events, and sends the
 * SDK's tracking, app state, custom data and captive-portal reports.
 */
public class PrirerelService extends Service {
    private static String TAG = "PrirerelService";
    private static final String NOTIFICATION_ENABLED = "notificationEnabled";

    public class PrirerelServiceBinder extends Binder {
        public PrirerelService getService() {
            return PrirerelService.this;
        }
    }

    private final IBinder mBinder = new PrirerelServiceBinder();
    private Handler mHandler;
    private PrirerelSDK mSdk;
    private PrirerelClient mServer;
    private LinkedHashMap<String, String> mEnvironments;
    private String mSdkKey;
    private String mUserId;
    private LoginResponse mLoginResponse = new LoginResponse();
    private PrirerelWifiController mWifiController;
    private PrirerelLocationController mLocationController;
    private WifiData mWifiData;
    private long mLastFindTime;
    private PrirerelData.ServerData mServerData;
    private String mCampaign = "";
    private List<Segment> mSegmentations = new ArrayList<Segment>();
    private StringBuilder mLog;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
        mEnvironments = readEnvironments();
        mServer = new PrirerelClient(mEnvironments.values().iterator().next(), this);

        mWifiController = new PrirerelWifiController(this) {
            @Override
            public void onWifiDataUpdate(WifiData wifiData) {
                if (wifiData != null) {
                    mWifiData = wifiData;
                    find();
                }
            }
        };
        mLocationController = new PrirerelLocationController(this) {
            @Override
            void onLocationUpdate(LocationData newLocationData) {
                if (mWifiData != null) {
                    find();
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start(intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        start(intent);
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mWifiController.destroy();
        mLocationController.destroy();
        super.onDestroy();
    }

    private void start(Intent intent) {
        String sdkKey = intent != null ? intent.getStringExtra("sdkKey") : null;
        if (sdkKey != null && !sdkKey.equals(mSdkKey)) {
            mSdkKey = sdkKey;
            login();
        }
    }

    /**
     * The app's manifest meta-data, where the SDK's settings are.
     */
    static Bundle metaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    /**
     * The environments: the string array resource that meta-data com.prirerel.Environments names, of name=base URL; the first is used at start.
     */
    private LinkedHashMap<String, String> readEnvironments() {
        LinkedHashMap<String, String> environments = new LinkedHashMap<String, String>();
        for (String environment : getResources().getStringArray(metaData(this).getInt("com.prirerel.Environments"))) {
            String[] nameAndUrl = environment.split("=", 2);
            environments.put(nameAndUrl[0], nameAndUrl[1]);
        }
        return environments;
    }

    public void setClient(PrirerelSDK sdk) {
        mSdk = sdk;
    }

    public String[] getEnvironments() {
        return mEnvironments.keySet().toArray(new String[0]);
    }

    public void setEnvironment(String environment) {
        if (mEnvironments.containsKey(environment)) {
            log("Environment: " + environment);
            mServer = new PrirerelClient(mEnvironments.get(environment), this);
            login();
        } else {
            fireError("Unknown environment: " + environment);
        }
    }

    public LoginResponse getLoginResponse() {
        return mLoginResponse;
    }

    public void identify(String userId) {
        mUserId = userId;
        login();
    }

    private void login() {
        LoginInfo.SdkIdentity identity = new LoginInfo.SdkIdentity();
        identity.userId = mUserId;
        identity.sdkKey = mSdkKey;
        identity.sdk_version = String.valueOf(PrirerelSDK.PRIREREL_SDK_VERSION);

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        LoginInfo.DeviceInfo device = new LoginInfo.DeviceInfo();
        device.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        device.deviceType = Build.MODEL;
        device.deviceVersion = Build.VERSION.SDK_INT;
        device.deviceOs = "android";
        device.device_os_version = Build.VERSION.RELEASE;
        device.operator_sim = telephony.getSimOperatorName();
        device.operator_network = telephony.getNetworkOperatorName();
        device.sim_country_code = telephony.getSimCountryIso();
        device.deviceScanAlways = mWifiController.getScanAlways();
        device.wifi_state = mWifiController.isWifiEnabled() ? "enabled" : "disabled";
        device.time_zone = TimeZone.getDefault().getID();

        LoginInfo loginInfo = new LoginInfo();
        loginInfo.data = new LoginInfo.Data();
        loginInfo.data.sdk_identities = Collections.singletonList(identity);
        loginInfo.data.deviceInfo = device;

        log("Logging in with " + mSdkKey);
        mServer.login(loginInfo, new ServerCallback<LoginResponse>(LoginResponse.class) {
            @Override
            void onAnswer(LoginResponse loginResponse) {
                mLoginResponse = loginResponse;
                if (loginResponse.sdksInfo != null) {
                    for (LoginResponse.SdkInfo sdkInfo : loginResponse.sdksInfo) {
                        if (mSdkKey.equals(sdkInfo.key) && sdkInfo.wifi_open_conf > 0) {
                            mWifiController.setWifiOnInterval(sdkInfo.wifi_open_conf);
                            mWifiController.registerCustomWifiReceivers();
                        }
                    }
                }
                log("Logged in");
                mWifiController.refreshWifi();
            }
        });
    }

    public void refreshWifiData() {
        mWifiController.refreshWifi();
    }

    /**
     * The timed_find entry (HH:mm) that now falls in, within timed_find_accuracy minutes; null when there is none.
     */
    public String isTimedFind() {
        if (mLoginResponse.timed_find != null) {
            Calendar now = Calendar.getInstance();
            int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            for (String timedFind : mLoginResponse.timed_find) {
                String[] hourAndMinute = timedFind.split(":");
                int at = Integer.parseInt(hourAndMinute[0]) * 60 + Integer.parseInt(hourAndMinute[1]);
                if (Math.abs(minuteOfDay - at) <= mLoginResponse.timed_find_accuracy) {
                    return timedFind;
                }
            }
        }
        return null;
    }

    private void find() {
        final String timedFind = isTimedFind();
        if (timedFind == null && mLastFindTime != 0
                && SystemClock.elapsedRealtime() - mLastFindTime < mLoginResponse.find_delay_ms) {
            return;
        }
        mLastFindTime = SystemClock.elapsedRealtime();
        final WifiData wifiData = mWifiData;

        WifiAndLocationData findData = new WifiAndLocationData();
        findData.wifiNodes = new ArrayList<AccessPointInfo>(wifiData.seenAccessPoints);
        if (wifiData.connectedAccessPoint != null) {
            findData.wifiNodes.add(wifiData.connectedAccessPoint);
        }
        LocationData.Location location = mLocationController.getLocationData().networkLocation;
        if (location != null) {
            findData.networkInfo = findData.new NetworkInfo();
            findData.networkInfo.networkLocation = findData.networkInfo.new Location();
            findData.networkInfo.networkLocation.accuracy = location.accuracy;
            findData.networkInfo.networkLocation.latitude = location.latitude;
            findData.networkInfo.networkLocation.longitude = location.longitude;
        }
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            findData.charge_state = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ? "charging" : "discharging";
        }
        findData.timed_find = timedFind;

        log("Find with " + findData.wifiNodes.size() + " access points");
        mServer.find(findData, new ServerCallback<PrirerelResponse>(PrirerelResponse.class) {
            @Override
            void onAnswer(PrirerelResponse answer) {
                mWifiController.setLastWifiData(wifiData);
                mWifiController.setInWoorldBssid(null);
                if (answer.wifiWorlds != null) {
                    for (WoorldInfo woorld : answer.wifiWorlds) {
                        if (woorld.InWoorld) {
                            mWifiController.setInWoorldBssid(strongestBssid(wifiData));
                        }
                    }
                }
                mServerData = new PrirerelData.ServerData();
                mServerData.wifiWorlds = answer.wifiWorlds;
                mServerData.serverHost = answer.serverHost;
                mServerData.customDataHashMap = answer.customDataHashMap;
                keep(answer);
                fireExistingData();
            }
        });
    }

    private static String strongestBssid(WifiData wifiData) {
        AccessPointInfo strongest = wifiData.connectedAccessPoint;
        for (AccessPointInfo ap : wifiData.seenAccessPoints) {
            if (strongest == null || ap.powerLevel > strongest.powerLevel) {
                strongest = ap;
            }
        }
        return strongest != null ? strongest.bssid : null;
    }

    public void fireExistingData() {
        if (mSdk != null && mServerData != null) {
            mSdk.firePrirerelDataEvent(getPrirerelData());
            mSdk.firePrirerelExtendedDataEvent(getPrirerelExtendedData());
        }
    }

    public PrirerelData getPrirerelData() {
        if (mServerData == null) {
            return null;
        }
        PrirerelData data = new PrirerelData();
        data.serverData = mServerData;
        data.pluginVersion = PrirerelSDK.PRIREREL_SDK_VERSION;
        return data;
    }

    public ExtendedData getPrirerelExtendedData() {
        ExtendedData data = new ExtendedData();
        data.serverData = mServerData;
        data.pluginVersion = PrirerelSDK.PRIREREL_SDK_VERSION;
        data.locationData = mLocationController.getLocationData();
        data.wifiData = mWifiData;
        data.notificationEnabled = isNotificationEnabled();
        return data;
    }

    /**
     * Keeps the campaign and segments the server gives this SDK key, and shows its notifications while they are enabled.
     */
    private void keep(NotificationResponse answer) {
        if (answer.campaigns != null && answer.campaigns.containsKey(mSdkKey)) {
            mCampaign = answer.campaigns.get(mSdkKey);
        }
        if (answer.segmentations != null && answer.segmentations.containsKey(mSdkKey)) {
            mSegmentations = answer.segmentations.get(mSdkKey);
        }
        if (answer.notifications != null && answer.notifications.containsKey(mSdkKey) && isNotificationEnabled()) {
            for (com.prirerel.woorldssdk.server.Notification notification : answer.notifications.get(mSdkKey)) {
                showNotification(notification);
            }
        }
    }

    public String getCampaign() {
        return mCampaign;
    }

    public List<Segment> getSegmentations() {
        return mSegmentations;
    }

    public void setNotification(Boolean enable) {
        getSharedPreferences(PrirerelSDK.PRIREREL_PREFERENCES, 0).edit().putBoolean(NOTIFICATION_ENABLED, enable).commit();
    }

    private boolean isNotificationEnabled() {
        return getSharedPreferences(PrirerelSDK.PRIREREL_PREFERENCES, 0).getBoolean(NOTIFICATION_ENABLED, false);
    }

    private void showNotification(com.prirerel.woorldssdk.server.Notification notification) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(TAG, getApplicationInfo().loadLabel(getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, TAG);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(notification.name)
                .setContentText(notification.msg)
                .setAutoCancel(true);
        if (notification.url != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(notification.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(TAG, notification.id.hashCode(), builder.build());
    }

    public void track(String key, HashMap<String, Object> data) {
        CustomEvents.CustomEvent event = new CustomEvents.CustomEvent();
        event.name = key;
        event.data = data;
        event.timestamp = System.currentTimeMillis();
        event.sdk_key = mSdkKey;
        CustomEvents customEvents = new CustomEvents();
        customEvents.data = Collections.singletonList(event);

        log("Track " + key);
        mServer.track(customEvents, new ServerCallback<CustomEventsResponse>(CustomEventsResponse.class) {
            @Override
            void onAnswer(CustomEventsResponse answer) {
                keep(answer);
            }
        });
    }

    public void campaignTrack(String campaignId, String action) {
        CampaignTrackEvents.CampaignTrackEvent event = new CampaignTrackEvents.CampaignTrackEvent();
        event.campaign_id = campaignId;
        event.action = action;
        event.timestamp = System.currentTimeMillis();
        event.sdk_key = mSdkKey;
        CampaignTrackEvents events = new CampaignTrackEvents();
        events.data = Collections.singletonList(event);

        log("Campaign track " + campaignId + " " + action);
        mServer.campaignTrack(events, new ServerCallback<CustomEventsResponse>(CustomEventsResponse.class) {
            @Override
            void onAnswer(CustomEventsResponse answer) {
                keep(answer);
            }
        });
    }

    public void appStateChange(StateChangeData.State state, HashMap<String, Object> data) {
        StateChangeData stateChangeData = new StateChangeData();
        stateChangeData.data = stateChangeData.new Data();
        stateChangeData.data.sdk_key = mSdkKey;
        stateChangeData.data.timestamp = System.currentTimeMillis();
        stateChangeData.data.app_state = state;
        stateChangeData.data.custom_data = data;

        log("App state " + state);
        mServer.appStateChange(stateChangeData, new ServerCallback<Response>(Response.class));
    }

    public void setCustomData(String namespace, String key, HashMap<String, Object> data) {
        CustomData customData = new CustomData();
        customData.data = customData.new Data();
        customData.data.sdk_key = mSdkKey;
        customData.data.domain_id = namespace;
        customData.data.subdomain_id = key;
        customData.data.custom_data = data;

        log("Custom data " + namespace + "/" + key);
        mServer.sendCustomData(customData, new ServerCallback<Response>(Response.class));
    }

    // called from the captive-portal check's thread
    public void addCaptiveData(final CaptiveData captiveData) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log("Captive portal report for " + captiveData.data.bssid);
                mServer.apreport(captiveData, new ServerCallback<Response>(Response.class));
            }
        });
    }

    /**
     * The log: while enabled, the service keeps what it logs, and sendLog sends it as a "log" track event.
     */
    public void enableLog() {
        if (mLog == null) {
            mLog = new StringBuilder();
        }
    }

    public void disableLog() {
        mLog = null;
    }

    public void sendLog() {
        if (mLog != null && mLog.length() > 0) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("log", mLog.toString());
            mLog.setLength(0);
            track("log", data);
        }
    }

    private void log(String message) {
        Log.i(TAG, message);
        if (mLog != null) {
            mLog.append(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())).append(' ').append(message).append('\n');
        }
    }

    private void fireError(String message) {
        log("Error: " + message);
        if (mSdk != null) {
            mSdk.prirerelError(message);
        }
    }

    /**
     * Hands the server's answers over on the main thread; failures go to the SDK's error event.
     */
    private class ServerCallback<T> implements PrirerelClient.Callback<T> {
        private final Type mType;

        ServerCallback(Type type) {
            mType = type;
        }

        @Override
        public Type getType() {
            return mType;
        }

        @Override
        public void success(final T answer, PrirerelClient.Response response) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAnswer(answer);
                }
            });
        }

        @Override
        public void failure(final PrirerelClient.Error error) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    fireError(error.getMessage());
                }
            });
        }

        void onAnswer(T answer) {
        }
    }
}
