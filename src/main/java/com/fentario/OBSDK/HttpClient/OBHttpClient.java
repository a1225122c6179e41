package com.fentario.OBSDK.HttpClient;

import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Process-wide HTTP client. The constructor is private, so getInstance is the only way to obtain
 * one.
 */
public class OBHttpClient extends DefaultHttpClient{
    private static OBHttpClient httpClient;

    /***
     * A method to get the instance of the OBHttpClient
     * @return returns the http client
     */
    public static OBHttpClient getInstance(){
        // Created on the first call and then reused for the life of the process.
        if (httpClient == null) {
            httpClient = new OBHttpClient();
        }

        return httpClient;
    }

    private OBHttpClient() {
        // The Netscape cookie policy applies to every request made through this shared client.
        this.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.NETSCAPE);
    }
}
