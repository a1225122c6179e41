package net.tornetro.sdk.config;

/**
 * Holds the feed bucket that the host's Spot constants ask to use instead of the default one.
 */
public class FeedBucketConfig {
    private static volatile String feedBucketOverride = null;

    public static void setFeedBucketOverride(String feedBucketOverride) {
        FeedBucketConfig.feedBucketOverride = feedBucketOverride;
    }
}
