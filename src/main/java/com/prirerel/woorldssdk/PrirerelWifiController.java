package com.prirerel.woorldssdk;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.prirerel.woorldssdk.client.WifiData;
import com.prirerel.woorldssdk.server.AccessPointInfo;
import com.prirerel.woorldssdk.server.CaptiveData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PrirerelWifiController {
    private static String TAG = "PrirerelWifiController";
    private static final long REVERT_INTERVAL = 500L;
    private static final String WALLED_GARDEN_URL = "http://clients3.google.com/generate_204";
    private static final int WALLED_GARDEN_SOCKET_TIMEOUT_MS = 5000;
    private static final int CAPTIVE_LIMIT_NUMBER = 5;

    private PrirerelService mPrirerelService;
    private final String mWalledGardenUrl;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    private long mWifiOnInterval = 15 * 60 * 1000;
    private boolean mWifiStateOnOff;
    private boolean mAlarmEnabled;
    private boolean mTurnOffWifi = false;
    private boolean mTurnOnWifi = false;
    private boolean mCheckingCaptive = false;
    private Handler mHandler;
    private boolean mIsDestroying = false;

    private WifiData mLastWifiData;
    private List<AccessPointInfo> mCaptiveInfoMap;
    private String mInWoorldBssid;
    private List<AccessPointInfo> mAPCache = new ArrayList<AccessPointInfo>();

    private BroadcastReceiver mReceiverScanResults;
    private BroadcastReceiver mReceiverOnOff;
    private BroadcastReceiver mReceiverNetworkStateChanged;
    private Runnable mCurrentWifiOnRunnable;

    public PrirerelWifiController(PrirerelService prirerelService) {
        // The no-argument Handler binds to the looper of the constructing thread, so the
        // constructor must run on a thread that has one.
        mHandler = new Handler();
        mCaptiveInfoMap = new ArrayList<AccessPointInfo>();

        mPrirerelService = prirerelService;
        mWalledGardenUrl = PrirerelService.metaData(prirerelService).getString("com.prirerel.CaptiveCheckUrl", WALLED_GARDEN_URL);
        mWifiManager = (WifiManager) mPrirerelService.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager =
                (ConnectivityManager) mPrirerelService.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiStateOnOff = mWifiManager.isWifiEnabled();

        mReceiverNetworkStateChanged = new BroadcastReceiver() {  // should we use WifiConnectivityManager?
            @Override
            public void onReceive(final Context context, Intent intent) {
                NetworkInfo info = intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (info.isConnected()) {   // TODO: Find a broadcast reciever that fires everytime there is connection
                        // Only one captive check runs at a time. Connected broadcasts that arrive
                        // while a check runs are ignored until the worker thread clears the flag
                        // at its end.
                        if (!mCheckingCaptive) {
                            setInWoorldBssid(null);

                            mCheckingCaptive = true;
                            Log.i(TAG, "State changed to connected, Checking captive, context is : " + context.getClass().getName());

                            // The BSSID is read from this broadcast before the thread starts, so
                            // the stored captive data belongs to the connection that triggered the
                            // check.
                            final String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);

                            // run captive check in a separate thread, waiting for network to propagate before checking
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();

                                    // Binds the process to Wi-Fi so that the probe does not go out
                                    // over mobile data. preferNothing below undoes this once the
                                    // check ends.
                                    preferWifi(context);

                                    try {
                                        // The one-second wait gives the new connection time to
                                        // come up. An interrupt only shortens the wait, and the
                                        // check still runs.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        Log.e(TAG, "Captive thread interupted");
                                    }

                                    Log.v(TAG, "collecting all redirects");
                                    List<CaptiveData.CaptiveDataHop> captiveArray = new ArrayList<CaptiveData.CaptiveDataHop>();
                                    getCaptive(mWalledGardenUrl, 0, captiveArray);

                                    if(captiveArray.isEmpty()) {
                                        Log.i(TAG, " not captive portal");
                                    } else {
                                        Log.i(TAG, "captive portal detected with " + captiveArray.size() + " hops");

                                        if (captiveArray != null) {
                                            CaptiveData captiveData = new CaptiveData();
                                            captiveData.data = captiveData.new CaptiveDataContent();
                                            captiveData.data.bssid = bssid;
                                            captiveData.data.captive_data = captiveArray;

                                            if (mPrirerelService != null) {
                                                mPrirerelService.addCaptiveData(captiveData);
                                            }
                                        }
                                    }
                                    preferNothing();
                                    mCheckingCaptive = false;
                                }
                            }.start();
                        }
                    }
                }
            }
        };
        // These receivers are registered for the controller's whole lifetime. The screen on/off
        // receiver is added separately through registerCustomWifiReceivers.
        mPrirerelService.registerReceiver(mReceiverNetworkStateChanged, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        mReceiverScanResults = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // While this class has asked for Wi-Fi to be turned off, scan results are dropped.
                // The disabled state in WIFI_STATE_CHANGED clears the flag again.
                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) && !mTurnOffWifi) {
                    List<ScanResult> scanResults = mWifiManager.getScanResults();
                    Log.v(TAG, "scanned APs: " + scanResults.size());
                    if (!mIsDestroying) {
                        onWifiDataUpdate(resultsToWifiData(scanResults));
                    }

                    // Only a scan that follows a radio turned on by the wifi-on runnable turns
                    // Wi-Fi back off. If disabling fails, mAlarmEnabled stays set, so the next
                    // scan tries again.
                    if (mAlarmEnabled) {
                        // turn wifi back off after the alarm-triggered scan
                        if (mWifiManager.setWifiEnabled(false)) {
                            mAlarmEnabled = false;
                            mTurnOffWifi = true;
                            Log.i(TAG, "Turning off WiFi after alarm enabled scan succeeded");
                        } else {
                            Log.e(TAG, "Turning off WiFi after alarm enabled scan failed");
                        }
                    }
                } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    boolean enabled = mWifiManager.isWifiEnabled();
                    Log.i(TAG, "Wifi state changed: " + enabled);
                    if (!enabled) {
                        mTurnOffWifi = false;

                    } else {
                        // The enable request has taken effect, so the wifi-on runnable may turn
                        // the radio on again later.
                        mTurnOnWifi = false;
                    }
                }
            }
        };

        mPrirerelService.registerReceiver(mReceiverScanResults, new IntentFilter() {
            {
                addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            }
        });
    }

    private String cleanUrl(String url)
    {
        String cleanedUrl;
        // "/>" is removed before ">" so that a self-closing tag leaves no stray "/". Every space,
        // quote and ")" anywhere in the string is also removed, not only those at the ends.
        cleanedUrl = url.replace("/>","");
        cleanedUrl = cleanedUrl.replace(">","");
        cleanedUrl = cleanedUrl.replace(")","");
        cleanedUrl = cleanedUrl.replace("\"","");
        cleanedUrl = cleanedUrl.replace("\'","");
        cleanedUrl = cleanedUrl.replace(" ","");
        return cleanedUrl;
    }


    private Runnable getWifiOnRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Turn WiFi On runnable");
                // The field is cleared first and then pointed at the newly posted runnable, so
                // removeCallbacks always targets the one that is still pending. The chain reposts
                // itself on every run until it is removed on screen on or in destroy.
                mCurrentWifiOnRunnable = null;
                // mTurnOnWifi keeps a second enable from being issued while an earlier one has not
                // yet been reported as enabled.
                if (!mWifiManager.isWifiEnabled() && !mTurnOnWifi) {
                    Log.i(TAG, "wifi is off, enabling");
                    // turn radio on and set flag
                    if (mWifiManager.setWifiEnabled(true)) {
                        mAlarmEnabled = true;
                        mTurnOnWifi = true;
                        Log.i(TAG, "Wifi enabled by alarm, starting scan");
                    } else {
                        Log.e(TAG, "Failed to enable wifi by alarm");
                    }
                }

                postWifiOnRunnable();
            }
        };
    }

    private void postWifiOnRunnable() {
        mCurrentWifiOnRunnable = getWifiOnRunnable();
        mHandler.postDelayed(mCurrentWifiOnRunnable, mWifiOnInterval);
        Log.i(TAG, "Planted wifi on handler in " + mWifiOnInterval + " ms");
    }


    public void registerCustomWifiReceivers() {
        Log.i(TAG, "registering master receivers");

        // Registering twice is harmless. unregisterCustomWifiReceivers clears the field so that a
        // later call builds and registers a new receiver.
        if (mReceiverOnOff == null) {
            mReceiverOnOff = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        // The Wi-Fi state at screen off is what screen on restores, including when
                        // the periodic scans have turned the radio on in the meantime.
                        mWifiStateOnOff = mWifiManager.isWifiEnabled();
                        Log.i(TAG, "Screen off, wifi state: " + mWifiStateOnOff);
                        if (!getScanAlways()) {
                            // periodically turn wifi on for a scan
                            postWifiOnRunnable();
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        // remove delayed runnable so we don't turn off the network in the middle of the scan
                        // an expeditous way to do it is just to wait out the current wifi on scan
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // stop scanning because screen is on
                                if (!getScanAlways()) {
                                    if (mCurrentWifiOnRunnable != null) {
                                        mHandler.removeCallbacks(mCurrentWifiOnRunnable);
                                    }

                                    mAlarmEnabled = false;
                                    if (mWifiStateOnOff != mWifiManager.isWifiEnabled()) {
                                        Log.i(TAG, "Setting Wifi  enabled state to " + mWifiStateOnOff + " from " + mWifiManager.isWifiEnabled());
                                        if (mWifiManager.setWifiEnabled(mWifiStateOnOff)) {
                                            Log.i(TAG, "succeeded turning off wifi in middle of scan operation when turning on screen");
                                        } else {
                                            Log.e(TAG, "error turning off wifi in middle of alram enabled scan on screen turn on");
                                        }
                                    }
                                }
                            }
                        }, REVERT_INTERVAL);
                    }
                }
            };

            mPrirerelService.registerReceiver(mReceiverOnOff, new IntentFilter() {
                {
                    addAction(Intent.ACTION_SCREEN_OFF);
                    addAction(Intent.ACTION_SCREEN_ON);
                }
            });
        }
    }

    public void unregisterCustomWifiReceivers() {
        if (mReceiverOnOff != null) {
            mPrirerelService.unregisterReceiver(mReceiverOnOff);
            mReceiverOnOff = null;
        }
    }

    @TargetApi(18)
    public boolean getScanAlways() {
        // isScanAlwaysAvailable exists from API 18. Earlier versions always use the periodic
        // wifi-on runnable.
        if (Build.VERSION.SDK_INT >= 18) {
            return mWifiManager.isScanAlwaysAvailable();
        }
        return false;
    }

    /**
     * Call this once: it unregisters receivers without clearing their fields, and Context rejects
     * a second unregister of the same receiver. mIsDestroying stops onWifiDataUpdate for scans
     * that are still arriving.
     */
    public void destroy() {
        mIsDestroying = true;

        if (mReceiverNetworkStateChanged != null) {
            mPrirerelService.unregisterReceiver(mReceiverNetworkStateChanged);
        }

        if (mReceiverScanResults != null) {
            mPrirerelService.unregisterReceiver(mReceiverScanResults);
        }

        unregisterCustomWifiReceivers();
        if (mCurrentWifiOnRunnable != null) {
            mHandler.removeCallbacks(mCurrentWifiOnRunnable);
        }
    }

    public void setWifiOnInterval(long minutes) {
        // Converts minutes to milliseconds, so 15 gives 900000. A runnable that is already posted
        // keeps its old delay; only later posts use the new value.
        mWifiOnInterval = minutes * 60 * 1000;
    }

    private WifiData resultsToWifiData(List<ScanResult> scanResults) {
        WifiInfo wifiInfo = null != mWifiManager ? mWifiManager.getConnectionInfo() : null;
        String connectedBSSID =
                (null != wifiInfo && null != wifiInfo.getBSSID()) ? wifiInfo.getBSSID() : "";

        WifiData wifiData = new WifiData();
        wifiData.wifiEnabled = mWifiManager.isWifiEnabled();
        wifiData.seenAccessPoints = new ArrayList<AccessPointInfo>();

        for (ScanResult result : scanResults) {
            AccessPointInfo ap = new AccessPointInfo();
            ap.bssid = result.BSSID;
            ap.ssid = result.SSID;
            ap.powerLevel = result.level;
            ap.encryption = getEncryptionType(result.capabilities);

            // The weak-signal check comes before the connected check, so a weak connected AP is
            // dropped entirely and connectedAccessPoint stays null. A level of exactly 0 is always
            // dropped.
            if (ap.powerLevel < mPrirerelService.getLoginResponse().wifi_weak_threshold || ap.powerLevel == 0) {
                continue;
            }

            // The BSSID match ignores case. Only the first match becomes the connected AP, and
            // later entries with the same BSSID are added to neither list.
            if (ap.bssid.equalsIgnoreCase(connectedBSSID)) {
                if (wifiData.connectedAccessPoint == null) {
                    ap.connectedObject = "yes";
                    ap.mNetworkId = wifiInfo != null ? wifiInfo.getNetworkId() : 0;
                    wifiData.connectedAccessPoint = ap;
                }
            } else {
                ap.connectedObject = null;
                wifiData.seenAccessPoints.add(ap);
            }
        }

        // do not filter for timed find
        if (mPrirerelService.isTimedFind() != null) {
            return wifiData;
        }

      return filterWifiData(wifiData);
    }


    private static final Map<String, Integer> capsMaps;
    static {
        capsMaps = new HashMap<String, Integer>() {
            {
                put("Open", AccessPointInfo.ENCRYPTION_TYPE_NONE);
                put("WEP", AccessPointInfo.ENCRYPTION_TYPE_WEP);
                put("PSK", AccessPointInfo.ENCRYPTION_TYPE_PSK);
                put("EAP", AccessPointInfo.ENCRYPTION_TYPE_EAP);
            }
        };
    }

    private static int getEncryptionType(String capabilities) {
        for (Map.Entry<String, Integer>entry : capsMaps.entrySet()) {
            // This is a substring test, so "PSK" matches "[WPA2-PSK-CCMP]". When capabilities
            // contain more than one key, the result depends on HashMap iteration order.
            if (capabilities.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        // no security tag at all: an open network
        return capabilities.matches(".*\\[(WPA|RSN|WAPI).*") ? AccessPointInfo.ENCRYPTION_TYPE_UNKNOWN : AccessPointInfo.ENCRYPTION_TYPE_NONE;
    }

    public static String getCapsForEncryptionType(int capId) {
        for (Map.Entry<String, Integer>entry : capsMaps.entrySet()) {
            // Integer is unboxed here, so values are compared, not references.
            // ENCRYPTION_TYPE_UNKNOWN has no key and falls through to "UNKNOWN".
            if (entry.getValue() == capId) {
                return entry.getKey();
            }
        }
        return "UNKNOWN";
    }

    private List<AccessPointInfo> getAboveThreshold(List<AccessPointInfo> aps) {
        List<AccessPointInfo> aboveThreshold = new ArrayList<AccessPointInfo>();
        for (AccessPointInfo ap : aps) {
            // The test is strictly greater than the threshold, and input order is kept.
            if (ap.powerLevel > mPrirerelService.getLoginResponse().wifi_strong_threshold) {
                aboveThreshold.add(ap);
            }
        }
        return aboveThreshold;
    }

    public void setInWoorldBssid(String bssid) {
        Log.v(TAG, "setting inwoorld bssid from " + mInWoorldBssid + " to " + bssid);
        this.mInWoorldBssid = bssid;
    }


    /**
     * Returns null when this scan should be skipped. Until setLastWifiData has been called, every
     * scan passes unchanged, and the weak-AP cache below is not updated either.
     */
    public WifiData filterWifiData(WifiData wifiData) {
        if (mLastWifiData == null) {
            return wifiData;
        }

        if (mPrirerelService.getLoginResponse().connected_ap_filter) {
            // skip if the connected WiFi is the same as the last connected WiFi
            if (mLastWifiData.connectedAccessPoint != null &&
                    wifiData.connectedAccessPoint != null &&
                    mLastWifiData.connectedAccessPoint.bssid.equals(wifiData.connectedAccessPoint.bssid)) {
                Log.v(TAG, "Skipping already connected");
                return null;
            }
        }

        Comparator<AccessPointInfo> apComparator = new Comparator<AccessPointInfo>() {
            @Override
            public int compare(AccessPointInfo lhs, AccessPointInfo rhs) {
                if (lhs.powerLevel == rhs.powerLevel) { return 0; }
                // Sorts strongest first. Collections.sort is stable, so APs with equal levels keep
                // their scan order, and that order matters when BSSID sequences are compared
                // below.
                return lhs.powerLevel > rhs.powerLevel ? -1 : 1;
            }
        };

        if (mPrirerelService.getLoginResponse().strongest_ap_inwoorld_filter) {
            // we can use within wooldId data here but lets just use strong signals
            if (mInWoorldBssid != null && wifiData.connectedAccessPoint == null && wifiData.seenAccessPoints.size() > 0) {
                List<AccessPointInfo> currentAboveThreshold = getAboveThreshold(wifiData.seenAccessPoints);
                Collections.sort(currentAboveThreshold, apComparator);

                if (currentAboveThreshold.size() > 0 && currentAboveThreshold.get(0).bssid.equals(mInWoorldBssid)) {
                    Log.v(TAG, "skipping because current inwoorld bssid is same as" + mInWoorldBssid);
                    return null;
                }
            }
        }

        if (mPrirerelService.getLoginResponse().strong_aps_same_filter) {
            if (mLastWifiData.connectedAccessPoint == null && wifiData.connectedAccessPoint == null &&
                    mLastWifiData.seenAccessPoints.size() > 0 && wifiData.seenAccessPoints.size() > 0) {
                List<AccessPointInfo> currentAboveThreshold = getAboveThreshold(wifiData.seenAccessPoints);
                List<AccessPointInfo> lastAboveThreshold = getAboveThreshold(mLastWifiData.seenAccessPoints);

                boolean notEqual = false;
                // Equal counts with the same BSSIDs in strength order mean the same place. Two
                // scans with no strong APs at all also count as the same, because both lists are
                // empty.
                if (currentAboveThreshold.size() == lastAboveThreshold.size()) {
                    Collections.sort(currentAboveThreshold, apComparator);
                    Collections.sort(lastAboveThreshold, apComparator);

                    for (int i = 0; i < currentAboveThreshold.size(); i++) {
                        if (!currentAboveThreshold.get(i).bssid.equals(lastAboveThreshold.get(i).bssid)) {
                            notEqual = true;
                            break;
                        }
                    }
                } else {
                    notEqual = true;
                }

                if (!notEqual) {
                    Log.v(TAG, "skipping because strong wifis are same as last find");
                    return null;
                }
            }
        }

        if (mPrirerelService.getLoginResponse().weak_aps_not_incache_filter) {
            // last find had no strong signals: skip if all current APs are weak and already cached
            if (getAboveThreshold(mLastWifiData.seenAccessPoints).size() == 0) {
                boolean found;
                boolean aboveThresholdExists = false;
                boolean allApsInCache = true;
                for (AccessPointInfo ap : wifiData.seenAccessPoints) {
                    found = false;
                    for (AccessPointInfo apSearch : mAPCache) {
                        if (ap.bssid.equals(apSearch.bssid)) {
                            found = true;
                            break;
                        }
                    }

                    if (ap.powerLevel > mPrirerelService.getLoginResponse().wifi_strong_threshold) {
                        aboveThresholdExists = true;
                    }

                    if (!found) {
                        allApsInCache = false;
                        mAPCache.add(ap);
                        if (mAPCache.size() > mPrirerelService.getLoginResponse().access_point_cache_size) {
                            mAPCache.remove(0);
                        }
                    }
                }

                // An empty scan also skips, since it has no strong AP and nothing missing from the
                // cache. mInWoorldBssid must be set for this skip to apply.
                if (!aboveThresholdExists && allApsInCache && mInWoorldBssid != null) {
                    Log.v(TAG, "Skipping because all are weak and in cache");
                    return null;
                }
            }
        }

        return wifiData;
    }

    public void setLastWifiData(WifiData wifiData) {
        mLastWifiData = wifiData;
    }

    public abstract void onWifiDataUpdate(WifiData wifiData);

    public void refreshWifi() {
        if (mWifiManager != null) {
            Log.i(TAG, "Wifi Manager startScan");
            mWifiManager.startScan();
        }
    }

    public boolean isWifiEnabled() {
        return mWifiManager != null && mWifiManager.isWifiEnabled();
    }

    private static final int CAPTIVE_SOCKET_READ_TIMEOUT_MS = 5000;

    /**
     * Follows one redirect hop per call, recursing with numOfCaptives + 1. The call at depth 0 is
     * never recorded and depth 5 returns at once, so at most four hops (depths 1 to 4) reach
     * captiveArray. If the first request returns 200 with no redirect, nothing is added and the
     * caller reports no captive portal.
     */
    private void getCaptive(String redirectUrl, int numOfCaptives, List<CaptiveData.CaptiveDataHop> captiveArray)
    {
        if (numOfCaptives == CAPTIVE_LIMIT_NUMBER) {
            return;
        }

        HttpURLConnection urlConnection = null;
        String nextUrl = null;
        StringBuilder responseString = new StringBuilder();
        int responseCode = 0;
        try
        {
            Log.i(TAG, "sending captive portal check request to: " + redirectUrl);

            URL url = new URL(redirectUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Redirects are turned off so that every Location target is seen and recorded as its
            // own hop, rather than the connection silently landing on the final page.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(WALLED_GARDEN_SOCKET_TIMEOUT_MS);
            urlConnection.setReadTimeout(CAPTIVE_SOCKET_READ_TIMEOUT_MS);
            urlConnection.setUseCaches(false);
            // An error status makes getInputStream throw an IOException. That hop is then recorded
            // with response code 0 and an empty body, and the chain ends.
            InputStream in = urlConnection.getInputStream();

            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = r.readLine()) != null)
            {
                // Lines are joined without their line breaks, so the recorded body and the
                // patterns below work on one long line.
                responseString.append(line);
            }
            responseCode = urlConnection.getResponseCode();

            // Only a request to the exact configured check URL may end the chain with 204. The
            // return still runs the finally block, and because depth is 0 nothing is recorded.
            if (redirectUrl.equals(mWalledGardenUrl) && responseCode == 204) {
                Log.i(TAG, "Captive portal check returned 204, not captive");
                return;
            }

            Log.i(TAG, "Captive portal request returned: " + responseCode);

            String locationHeader = urlConnection.getHeaderField("Location");

            if (locationHeader != null) {
                nextUrl = locationHeader;
            } else if (responseString.toString().contains("http-equiv=\"refresh")) { //old way
                String[] splitedPage = responseString.toString().split("url.?=|URL.?=",2);
                if (splitedPage.length >1) {
                    String[] splitedPage2 = splitedPage[1].split("<",2);
                    nextUrl = cleanUrl(splitedPage2[0]);
                }
            }
            else //new way
            {
                String reg = "document.location.?=|window.location.?=|window.location.href.?=|window.location.replace.?\\(";
                String[] splitedPage = responseString.toString().split(reg,2);
                if (splitedPage.length >1)
                {
                    String[] splitedPage2 = splitedPage[1].split("\\;",2);
                    nextUrl = cleanUrl(splitedPage2[0]);
                }
            }  //end of new way

            if (nextUrl != null) {
                // Resolving against the current page turns a relative target such as /login into
                // an absolute URL on the same host before it is requested.
                nextUrl = new URL(url, nextUrl).toString(); // a relative target is taken against this page
            }
        }
        catch (MalformedURLException e)
        {
            Log.e(TAG, "Captive portal check MalformedURLException: " + e.getMessage());
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e(TAG, "Captive portal check UnsupportedEncodingException: " + e.getMessage());
        }
        catch (SocketTimeoutException e)
        {
            e.printStackTrace();
            Log.e(TAG, "Captive portal check SocketTimeoutException: " + e.getMessage());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e(TAG, "Captive portal check IOEXCEPTION: " + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            // Recording happens in finally, so a hop that failed with an exception is still
            // stored, with whatever body and code were read before the failure.
            if (numOfCaptives > 0) {
                try {
                    CaptiveData.CaptiveDataHop captiveInfo = new CaptiveData.CaptiveDataHop();
                    captiveInfo.url = redirectUrl;
                    byte[] htmlBytes = responseString.toString().getBytes("UTF-8");
                    // Base64.DEFAULT wraps its output with line breaks.
                    captiveInfo.body = Base64.encodeToString(htmlBytes, Base64.DEFAULT);
                    captiveInfo.response_code = Integer.toString(responseCode);
                    captiveArray.add(captiveInfo);

                    Log.i(TAG, "Captive portal hop added for url: " + captiveInfo.url);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Captive portal check UnsupportedEncodingException: " + e.getMessage());
                }
            }
        }

        if (nextUrl != null) {
            numOfCaptives++;
            getCaptive(nextUrl, numOfCaptives, captiveArray);
        }
    }


    /**
     * Only Lollipop and later are reverted. Below that, the Wi-Fi preference set by preferWifi
     * stays in place.
     */
    private void preferNothing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG, "Changing process default network to null");
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }


    private void preferWifi(Context context) {
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // The first Wi-Fi network found becomes the process default. Any failure is
                    // logged, and the probe then uses the normal default network.
                    for (Network network : mConnectivityManager.getAllNetworks()) {
                        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
                        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            Log.i(TAG, "Changing process default network to: " + network.toString());
                            ConnectivityManager.setProcessDefaultNetwork(network);
                            return;
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "Skipping setProcessDEfaultNetwork. exception: " + e.getMessage());
                }
            } else {
              if (mConnectivityManager != null) {
                  try {
                      mConnectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
                  } catch (Exception e) {
                      Log.i(TAG, "Error calling setNetworkPreference. Exception: " + e.getMessage());
                  }
              }
            }
        }
    }

}
