package com.fentario.OBSDK.Registration;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fentario.OBSDK.Entities.OBLocalSettings;
import com.fentario.OBSDK.HttpClient.OBHttpClient;
import com.fentario.OBSDK.HttpClient.PersistentCookieStore;
import com.fentario.OBSDK.OutbrainException;
import com.fentario.OBSDK.Utilities.OBCookieSyncer;
import com.fentario.OBSDK.Utilities.OBFileReader;

import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONObject;

/**
 * Loads settings from the bundled config and prepares the shared client and the cookies before any
 * request is made.
 */
public class RegistrationService {
    private static final String OUTBRAIN_VERSION = "1.5";
    private final OBCookieSyncer cookieSyncer;
    private volatile OBLocalSettings localSettings;

    public RegistrationService(OBLocalSettings localSettings, OBCookieSyncer cookieSyncer) {
        this.cookieSyncer = cookieSyncer;
        this.localSettings = localSettings;
    }

    /***
     * Register the given client with all of the relevant data from context and settings
     * @param context the current application context
     * @param client the current http client
     * @return a local settings object
     * @throws OutbrainException if the config file cannot be read or has no partner key
     */
    public OBLocalSettings register(Context context, OBHttpClient client) throws OutbrainException{
        OBFileReader fileReader = new OBFileReader();

        // Try to read the config file from the Assets
        String fileData = null;
        // Any failure while reading or parsing the config is rethrown wrapped as
        // OutbrainException, so callers only ever see that type. This includes the missing partner
        // key below.
        try {
            fileData = fileReader.getFileContents("OBConfig.json", context);

            // If we could successfully read the file construct a JsonObject from it
            localSettings.updateSettings(new JSONObject(fileData));

            // A null or empty partner key stops registration before the cookie store, user agent
            // or cookie sync are touched.
            if (localSettings.partnerKey == null || localSettings.partnerKey.equals("")){
                throw new OutbrainException("Partner key was not set in the config file");
            }

        } catch (Exception ex) {
            throw new OutbrainException(ex);
        }

        // The persistent store replaces whatever cookie store the client had. The client then
        // sends the platform's default user agent.
        PersistentCookieStore sharedCookieStore = new PersistentCookieStore(context);
        client.setCookieStore(sharedCookieStore);
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));

        // Runs after updateSettings, so any version given in the config file is always
        // overwritten.
        writeExtraSettings();
        syncCookies(context);

        return localSettings;
    }

    private void syncCookies(Context context){
        // The sync manager is created before the syncer runs, since the syncer may rely on it.
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().setAcceptCookie(true);
        cookieSyncer.syncCookies();
    }

    private void writeExtraSettings(){
        localSettings.version = OUTBRAIN_VERSION;
    }

    public void setTestMode(boolean testMode){
        localSettings.setTestMode(testMode);
    }
}
