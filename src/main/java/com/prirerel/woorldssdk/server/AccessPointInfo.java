package com.prirerel.woorldssdk.server;

/**
 * Access Point related info
 *
 */
public class AccessPointInfo {

    /**
     * The BSSID
     */
    public String bssid;
    /**
     * The SSID name
     */
    public String ssid;
    /**
     * The signal strength in DBm
     */
    public int powerLevel;
    /**
     * The encryption type
     *
     * @see AccessPointInfo#ENCRYPTION_TYPE_NONE
     * @see AccessPointInfo#ENCRYPTION_TYPE_WEP
     * @see AccessPointInfo#ENCRYPTION_TYPE_PSK
     * @see AccessPointInfo#ENCRYPTION_TYPE_EAP
     * @see AccessPointInfo#ENCRYPTION_TYPE_UNKNOWN
     */
    public int encryption;
    /**
     * The object connected to the AP
     */
    public String connectedObject;
    /**
     * The WifiConfiguration networkId
     */
    public int mNetworkId;

    //static encryption types
    public static int ENCRYPTION_TYPE_NONE = 0;
    /**
     * These are the codes stored in encryption, from NONE = 0 to UNKNOWN = 4. Gson skips static
     * fields, so only the number in encryption is sent, never these names.
     */
    public static int ENCRYPTION_TYPE_WEP = 1;
    public static int ENCRYPTION_TYPE_PSK = 2;
    public static int ENCRYPTION_TYPE_EAP = 3;
    public static int ENCRYPTION_TYPE_UNKNOWN = 4;
}
