/*
 * Batch body for campaign tracking; each event carries a campaign id, action, timestamp and SDK
 * key.
 */
package com.prirerel.woorldssdk.server;

import java.util.List;

public class CampaignTrackEvents {
    public List<CampaignTrackEvent> data;

    public static class CampaignTrackEvent{
        public String campaign_id;
        public String action;
        public Long timestamp;
        public String sdk_key;
    }
}
