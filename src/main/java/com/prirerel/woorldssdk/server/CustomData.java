/*
 * Request body that attaches a free-form custom data map to an SDK key, domain and subdomain.
 */
package com.prirerel.woorldssdk.server;

import java.util.HashMap;

public class CustomData {
    public class Data {
        public String sdk_key;
        public String domain_id;
        public String subdomain_id;
        public HashMap<String, Object> custom_data;
    }

    public Data data;
}
