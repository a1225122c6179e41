/*
 * Holds the JSON key names for a feed catalog and for each item's URL, type, title, subtitle,
 * image, snapshot time, main-article flag and ad flag.
 */
package net.tornetro.clientServerInterface;

public class FeedInterface {

    public static final String CATALOG = "catalog";
    public static final String ITEM_URL = "url";
    public static final String ITEM_TYPE = "type";
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_SUBTITLE = "subtitle";
    public static final String ITEM_IMAGE = "image";
    public static final String SNAPSHOT_TIME = "snapshotTime";
    public static final String ITEM_IS_MAIN_ARTICLE = "main";
    public static final String ITEM_IS_AD = "isAd";

}
