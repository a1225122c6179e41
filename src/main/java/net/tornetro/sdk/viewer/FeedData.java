/*
 * Holds one snapshot of feed items with its capture time, and keeps a process-wide current feed in
 * a static field that setFeed replaces and getFeed returns. setMostLikelyArticlePosition walks the
 * current feed from a start position, wrapping via getNextPosition, until it finds a web page
 * item, then stores that index on the receiving instance for getMostLikelyItem to read.
 */
package net.tornetro.sdk.viewer;

import java.util.ArrayList;
import java.util.List;

import net.tornetro.sdk.utils.Logger;

public class FeedData {
    public final List<FeedItem> items;
    public final long snapshotTime;

    private int mostLikelyArticlePosition = 0;

    public FeedData(List<FeedItem> items, long snapshotTime) {
        if (items == null) {
            throw new IllegalArgumentException("Feed cannot be null");
        }
        this.items = items;
        this.snapshotTime = snapshotTime;
    }

    /**
     * Starts as an empty feed with time zero, so getFeed returns a non-null feed until setFeed is
     * first called.
     */
    private static FeedData currentFeed = new FeedData(new ArrayList<FeedItem>(), 0);

    public static void setFeed(FeedData feed) {
        currentFeed = feed;
    }

    public void setMostLikelyArticlePosition(int pos) {
        boolean done = false;
        int checked = 0;
        FeedData feed = FeedData.getFeed();
        // An empty feed always stops here, because every position is out of bounds.
        if (pos >= feed.items.size()) {
            Logger.e("Asked to set most likely position that is out of feed bounds, position", pos, "feed size", feed.items.size());
            return;
        }
        // The scan is bounded by checked: with three items at most three positions are examined,
        // and the fourth pass logs and returns without changing the stored position. An item is
        // accepted only if its type is the web page type and its URL contains neither of two
        // excluded substrings.
        while (!done) {
            // stop once every item has been looked at without finding a web page
            if (checked++ >= feed.items.size()) {
                Logger.e("No web page item found in feed, feed size", feed.items.size());
                return;
            }
            FeedItem feedItem = feed.items.get(pos);
            if (feedItem.type.equals("webpage") && !feedItem.url.contains("checkm8") && !feedItem.url.contains("playern")) {
                done = true;
            } else {
                pos = getNextPosition(pos);
            }
        }

        this.mostLikelyArticlePosition = pos;
    }

    /**
     * Wraps to zero after the last index: with three items, 0 gives 1, 1 gives 2 and 2 gives 0.
     */
    public int getNextPosition(int curpos) {
        if (curpos < items.size()-1) {
            return curpos+1;
        } else {
            return 0;
        }
    }

    public static FeedData getFeed() {
        return currentFeed;
    }

    public FeedItem getMostLikelyItem() {
        Logger.d("Preloading article position", mostLikelyArticlePosition);
        return items.get(mostLikelyArticlePosition);
    }

}
