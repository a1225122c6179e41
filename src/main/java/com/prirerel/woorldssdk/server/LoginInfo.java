package com.prirerel.woorldssdk.server;

import java.util.List;

/**
 * Body of login. sdk_identities lets one device register several SDK keys in a single request.
 */
public class LoginInfo {
    public static class SdkIdentity {
        public String userId;
        public String sdkKey;
        public String sdk_version;
    }
    public static class DeviceInfo{
        /**
         * Identifier of the device
         */
        public String deviceId;
        /**
         * Type of device hardware
         * (for example: htc desire).
         * Manufacturer is excluded.
         */
        public String deviceType;
        /**
         * OS version of device
         */
        public int deviceVersion;
        /**
         * Type of OS of the device
         * (for example, android,iOs)
         */
        public String deviceOs;
        /**
         * String form of the OS version, sent alongside the integer deviceVersion.
         */
        public String device_os_version;

        public String operator_sim;
        public String operator_network;
        public String sim_country_code;
        public String advertiser_id;
        public boolean deviceScanAlways;
        public String wifi_state;
        public String time_zone;
    }
    public static class Data {
        public List<SdkIdentity> sdk_identities;
        public DeviceInfo deviceInfo;
    }
    public Data data;
}
