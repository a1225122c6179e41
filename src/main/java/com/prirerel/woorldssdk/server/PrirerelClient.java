/*
 * JSON-over-HTTP client for the SDK endpoints, built on HttpURLConnection. Each public call
 * serializes its body with one shared Gson instance, then starts a new PostAsyncTask with the
 * JSON, the path under /api and the callback. The task POSTs to serverAddress plus that path. On a
 * status below 400 it parses the body into the type the callback's getType names and calls
 * success. A status of 400 or more, or a caught I/O or parse exception, calls failure instead.
 * Both callbacks run on the task's background thread.
 */
package com.prirerel.woorldssdk.server;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class PrirerelClient {

    /**
     * An AsyncTask runs only once, so every request needs a new instance.
     */
    private class PostAsyncTask extends AsyncTask<Object, Void, String> {
        String url;
        String json;
        Callback callback;
        @SuppressWarnings("unchecked")
        //Object[3]
        //0 json string
        //1 action
        //2 callback
        @Override
        protected String doInBackground(Object... params) {
            // Despite the field name, this holds only a path such as /api/find; post prepends
            // serverAddress.
            url = (String) params[1];
            json = (String) params[0];
            callback = (Callback) params[2];
            return post(url, json);
        }

        String post(String action, String json) {
            InputStream is = null;
            OutputStream os = null;

            try {
                Log.i(TAG, "POST " + serverAddress + action);

                URL url = new URL(serverAddress + action);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/json");

                conn.connect();

                os = conn.getOutputStream();
                // Uses the platform default charset. Closing the writer flushes the body and
                // closes os before the status is read.
                OutputStreamWriter osw = new OutputStreamWriter(os);
                osw.write(json);
                osw.close();

                int response = conn.getResponseCode();
                Log.i(TAG, "response: " + response);
                // For example, 404 or 500 takes this branch and no body is read, while 200 goes on
                // to parse the body.
                if(response >= 400){
                    callback.failure(new Error("server returned 400", null));
                }else{
                    is = conn.getInputStream();
                    String contentAsString = readIt(is);
                    Log.i(TAG, "response content: " + contentAsString);

                    // Gson cannot recover the erased T, so the callback's Type decides the result
                    // class. An empty body parses to null, so success may receive null.
                    Object object = gson.fromJson(contentAsString, callback.getType());
                    callback.success(object, new Response(response));
                    return contentAsString;
                }

            } catch (MalformedURLException e) {
                // MalformedURLException and ProtocolException both extend IOException, so their
                // catches must come before the general one.
                callback.failure(new Error("malformed url", null));
                e.printStackTrace();
            } catch (ProtocolException e) {
                callback.failure(new Error("protocol exception: " + e.getMessage(), null));
                e.printStackTrace();
            } catch (IOException e) {
                callback.failure(new Error("io exception: " + e.getMessage(), null));
                e.printStackTrace();
            } catch (JsonParseException e) {
                callback.failure(new Error("parse exception: " + e.getMessage(), null));
                e.printStackTrace();
            } finally {
                // is is set only on the success path. Closing the already-closed os again has no
                // effect, and close errors are only logged.
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached after any failure, so the task result is then an empty string.
            return "";
        }

        /**
         * Re-appends a newline after every line, so "a\r\nb" becomes "a\nb\n". Decodes with the
         * platform default charset.
         */
        public String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            br.close();
            return sb.toString();
        }
    }

    //callbacks receive the parsed response and the HTTP status
    //type the callback in order for gson to know the type it should deserialize back to
    public interface Callback<T> {
        public void success(T t, Response response);
        public void failure(Error error);
        /**
         * Must match T, e.g. LoginResponse.class for login, because post deserializes with it.
         */
        public Type getType();
    }

    /**
     * Shares its name with the server package's Response model, which is why the methods below
     * name that one in full.
     */
    public class Response {
        private int status;

        public Response(int status){
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Every failure built in post passes a null response, so getResponse returns null there.
     */
    public class Error {
        Response response;
        private String message;

        public Error(String message, Response response){
            this.response = response;
            this.message = message;
        }

        public Response getResponse(){
            return response;
        }

        public String getMessage(){
            return message;
        }
    }

    private final String baseUrl = "/api";
    private String serverAddress;
    private Context context;
    private final Gson gson;
    private static String TAG="PrirerelClient";

    public PrirerelClient(String serverAddress, Context context){
        this.serverAddress = serverAddress;
        this.context = context;
        // serializeNulls sends null fields as JSON null instead of omitting them.
        this.gson = new GsonBuilder()
                .serializeNulls()
                .create();
    }

    /**
     * The JSON is built on the caller's thread. Tasks started with execute run one after another
     * on a serial executor, so a slow request delays later ones.
     */
    public void login(LoginInfo data, Callback<LoginResponse> callback) {
        new PostAsyncTask().execute(gson.toJson(data), baseUrl + "/device_login", callback);
    }

    public void find(WifiAndLocationData wifiNodes, Callback<PrirerelResponse> callback) {
        new PostAsyncTask().execute(gson.toJson(wifiNodes), baseUrl + "/find", callback);
    }

    public void track(CustomEvents customEvents, Callback<CustomEventsResponse> callback) {
        new PostAsyncTask().execute(gson.toJson(customEvents), baseUrl + "/track", callback);
    }

    public void apreport(CaptiveData data, Callback<com.prirerel.woorldssdk.server.Response> callback) {
        new PostAsyncTask().execute(gson.toJson(data), baseUrl + "/ap_report", callback);
    }

    public void appStateChange(StateChangeData stateChangeData, Callback<com.prirerel.woorldssdk.server.Response> callback) {
        new PostAsyncTask().execute(gson.toJson(stateChangeData), baseUrl + "/app_state_change", callback);
    }

    public void sendCustomData(CustomData customData, Callback<com.prirerel.woorldssdk.server.Response> callback) {
        new PostAsyncTask().execute(gson.toJson(customData), baseUrl + "/set_sdk_custom_data", callback);
    }

    public void campaignTrack(CampaignTrackEvents data, Callback<CustomEventsResponse> callback) {
        new PostAsyncTask().execute(gson.toJson(data), baseUrl + "/campaign_track", callback);
    }
}
