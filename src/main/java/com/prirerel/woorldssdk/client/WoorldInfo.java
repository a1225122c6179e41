package com.prirerel.woorldssdk.client;

import java.util.HashMap;
import java.util.List;

/**
 * The Woorld related info
 */
public class WoorldInfo {
    /**
     * Woorld ID
     *
     * @see WoorldInfo#linkUrl
     */
    public String _id;
    /**
     * Display name
     *
     * @see WoorldInfo#worldName
     */
    public String displayName;
    /**
     * The Woorld Icon URL
     *
     * @see WoorldInfo#bannerUrl
     */
    public String imageUrl;
    /**
     * The Woorld Banner URL
     *
     * @see WoorldInfo#imageUrl
     */
    public String bannerUrl;
    /**
     * Is the user in the Woorld
     */
    public boolean InWoorld;
    /**
     * Woorld link URL
     *
     * @see WoorldInfo#_id
     */
    public String linkUrl;
    /**
     * A list containing the IDs of sub Prirerel.<br>
     * To fetch Woorld name or image, use the subPrirerel list
     * with the same corresponding indices.
     *
     * @see WoorldInfo#subPrirerel
     */
    public List<String> subDomains;
    /**
     * A list of sub Prirerel
     *
     * @see WoorldInfo#subDomains
     */
    public List<SubDomain> subPrirerel;
    /**
     * The Woorld name
     *
     * @see WoorldInfo#displayName
     * @see WoorldInfo#subDomains
     */
    public String worldName;
    /**
     * The last time Woorld was updated
     */
    public long lastUpdate;
    /**
     * The Woorld owner
     */
    public String owner;
    /**
     * The WiFi SSID
     */
    public String ssid;
    /**
     * Woorld Priority
     *
     * @see WoorldInfo.WoorldType
     */
    public WoorldType type;
    /**
     * Is a notification enabled for the Woorld
     *
     * @see WoorldInfo#notif_msg
     */
    public boolean notification;
    /**
     * The notification message if the Woorld has a
     * notification enabled
     *
     * @see WoorldInfo#notification
     */
    public String notif_msg;
    /**
     * The Woorld score
     *
     * @see WoorldInfo#type
     */
    public int score;
    /**
     * The Icon image local URL
     */
    public String localImageUrl;

    /**
     * One entry of subPrirerel. Its position must match the ID at the same index in subDomains, so
     * both lists must keep the same order and length.
     */
    public static class SubDomain {
        /**
         * These field names are the JSON keys Gson reads, so renaming a field stops it from being
         * filled.
         */
        public String id;
        public String name;
        public boolean inSubDomain;
        /**
         * Gson fills Object values as maps, lists, strings, booleans or Double, so whole numbers
         * come back as Double. The map stays null when the key is absent.
         */
        public HashMap<String, HashMap<String, Object>> sdk_custom_data;
    }

    /**
     * Woorld Priority type
     */
    public enum WoorldType {
        /**
         * Undefined type
         */
        Undefined,
        /**
         * Woorld Premium type
         */
        Premium,
        /**
         * Woorld Free type
         */
        Free,
        /**
         * Woorld Automatic type
         */
        Automatic,
        /**
         * Woorld Manual type
         */
        Manual
    }
}
