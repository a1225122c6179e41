/*
 * Immutable description of one feed entry: its URL, display texts, main image URL, type, and flags
 * for main article and ad. The type field is compared with the string constants below, as FeedData
 * does when it looks for web pages.
 */
package net.tornetro.sdk.viewer;

public class FeedItem {
    public static final String ITEM_TYPE_WEBPAGE = "webpage";
    public static final String ITEM_TYPE_IMAGE = "image";
    public static final String ITEM_TYPE_VIDEO = "video";

    public final String url;
    public final String title;
    public final String subtitle;
    public final String type;
    public final String mainImage;
    public final boolean isMainArticle;
    public final boolean isAd;

    public FeedItem(String url, String title, String subtitle, String type, String mainImageUrl, boolean isMainArticle, boolean isAd) {
        this.url = url;
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
        this.mainImage = mainImageUrl;
        this.isMainArticle = isMainArticle;
        this.isAd = isAd;
    }
}
