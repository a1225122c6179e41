package com.fentario.OBSDK.Entities;

import org.json.JSONObject;

/**
 * The SDK's settings: the partner key from OBConfig.json, the SDK version, and the test mode.
 */
public class OBLocalSettings {
    public String partnerKey;
    public String version;
    public boolean testMode;

    public void updateSettings(JSONObject config) {
        partnerKey = config.optString("PartnerKey", null);
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }
}
