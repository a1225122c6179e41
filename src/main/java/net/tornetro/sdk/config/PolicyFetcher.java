/*
 * Downloads the server policy, turns it into a complete JSON document and passes it to
 * PolicyManager for storage. updatePolicy chooses the request type. A versioned request puts the
 * current policy and user-config versions into the service URL, and its reply may carry a patch
 * under "p". An unversioned request carries an empty version. A response flows through
 * fetchPolicy, handlePolicyString and handlePolicyJson: applyPatch merges any patch into the
 * current policy, and listed arrays are copied over before storePolicy. A preferences flag records
 * patch failures. While the flag is set, versioned requests are skipped, and a successful
 * unversioned fetch clears it.
 */
package net.tornetro.sdk.config;

import android.support.v4.util.ArrayMap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.patch.JsonPatchContainer;
import net.tornetro.sdk.config.patch.JsonPatcher;
import net.tornetro.sdk.config.template.MapTemplate;
import net.tornetro.sdk.network.NetworkMonitor;
import net.tornetro.sdk.network.NetworkScoreParams;
import net.tornetro.sdk.utils.ByteCountListener;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.ResponseData;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.utils.AsyncResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class PolicyFetcher {
  @Inject ServiceMapManager serviceMap;
  @Inject HttpUtil httpUtil;
  @Inject PolicyManager policyManager;
  @Inject NetworkScoreParams networkScoreParams;
  @Inject NetworkMonitor networkStats;
  @Inject TornetroPreferences prefs;
  @Inject SystemClock clock;
  @Inject SdkInfo sdkInfo;
  @Inject ClientServerTimeTracker timeOffsetTracker;

  /**
   * Pairs the resulting policy with whether it came from applying a patch. handlePolicyJson
   * post-processes only patched results.
   */
  public static class PatchResult {
    public final JSONObject json;
    public final boolean wasPatched;
    public PatchResult(JSONObject json, boolean wasPatched) {
      this.json = json;
      this.wasPatched = wasPatched;
    }
  }

  /**
   * Threshold for getNetworkScore: a monitor score of 45 or more yields 0, and anything lower
   * yields 4.
   */
  private final int minNetworkScore = 45;
  /**
   * Preferences key of the failure flag. updatePolicy reads it, and setCriticalFailure is the only
   * writer.
   */
  private final String criticalFailureKey = "policy_fetch_critical_failure";

  private void setCriticalFailure(boolean v) {
    prefs.putBoolean(criticalFailureKey, v);
  }

  @Inject public PolicyFetcher() {}

  /**
   * Arrays copied verbatim from the received JSON into a patched result. A dot separates nested
   * object keys, so "pIns.nP" is the array nP inside the object pIns.
   */
  private static final String[] hierarchicalKeys = {
      "pA",
      "url_modifiers",
      "pIns.nP"
  };

  /**
   * If the 'p' node exists, this method will patch a previous policy version, and return it.
   * Otherwise, the policy is complete so this method will return the json as-is.
   * Throws an exception if the patch cannot be applied.
   * @return the new json
   * @throws JsonPatcher.JsonPatchException
   */
  public PatchResult applyPatch(JSONObject newJson, AsyncResult<JSONObject> prevItem) throws JsonPatcher.JsonPatchException {
    JSONObject jsonPatch = newJson.optJSONObject("p");

    // A missing "nG" or "cT" is passed to the patcher as -2.
    long timeOfEndOfGcm = newJson.optLong("nG", -2);
    long crawlTime = newJson.optLong("cT", -2);

    // Only a JSONObject under "p" counts as a patch. A non-object value there makes optJSONObject
    // return null, so the JSON is treated as a complete policy.
    boolean needsPatch = jsonPatch != null;
    JSONObject result = (needsPatch) ?
        JsonPatchContainer.applyContainerPatch(jsonPatch, timeOfEndOfGcm, crawlTime, prevItem) :
        newJson;
    return new PatchResult(result, needsPatch);
  }

  /**
   * Patching and saving a Json received from the server
   */
  public void handlePolicyJson(JSONObject policyJson)
      throws JSONException, JsonPatcher.JsonPatchException {
    // The current policy from PolicyManager is the base that the patch is applied to. It is null
    // until a policy has been applied.
    PatchResult result = applyPatch(
        policyJson,
        policyManager.getCurrentPolicy());

    if (result.wasPatched) {
      // Pushing the new version to the result json
      long newVersion = policyManager.parseVersion(policyJson);
      // parseVersion returns 0 when the received JSON has no numeric "v", so such a patched policy
      // is stored with version 0.
      result.json.put("v", newVersion);

      // Copy the listed arrays from the received json into the patched json
      for (String keyPath : hierarchicalKeys) {
        // split takes a regular expression, so the dot is escaped. "pIns.nP" gives ["pIns", "nP"]
        // with lastKeyIdx 1. "pA" gives ["pA"] with lastKeyIdx 0, so the descent loop is skipped
        // and the array is read from the root.
        String keys[] = keyPath.split("\\.");

        // Reading the array from the received json
        JSONObject prevObj = policyJson;
        int lastKeyIdx = keys.length - 1;
        for (int i = 0; i < lastKeyIdx; i++) {
          // Once a level is missing, prevObj stays null for the rest of the walk and no array is
          // read.
          if (prevObj != null) prevObj = prevObj.optJSONObject(keys[i]);
        }
        JSONArray array = (prevObj == null) ? null : prevObj.optJSONArray(keys[lastKeyIdx]);

        // If the received JSON lacks the array, the patched value is left as it is.
        if(array != null) {
          // Copy the array into the patched json only if its parent is found
          JSONObject currObj = result.json;

          for (int i = 0; i < lastKeyIdx; i++) {
            if (currObj != null) currObj = currObj.optJSONObject(keys[i]);
          }

          // Parent objects are not created. If the patched policy has no "pIns" object, the
          // received "nP" array is dropped.
          if(currObj != null) {
            // put replaces any array already stored under that key.
            currObj.put(keys[lastKeyIdx], array);
          }
        }
      }
    }

    policyManager.storePolicy(result.json);
  }

  /**
   * Patching and saving a Json string received from the server
   */
  public void handlePolicyString(String newPolicyJsonString)
      throws JsonPatcher.JsonPatchException, JSONException {
    // Malformed text throws JSONException here, before anything is patched or stored.
    JSONObject newPolicyJson = new JSONObject(newPolicyJsonString);
    this.handlePolicyJson(newPolicyJson);
  }

  private URL buildPolicyUrl(Map<String, String> serviceMapParams) throws ServiceMapManager.ServiceLookupException, MalformedURLException, UnsupportedEncodingException {
    // Fills the "POLICY" service's URL template from the parameters. A failed lookup throws
    // ServiceLookupException.
    URL url = serviceMap.getService("POLICY", new MapTemplate(serviceMapParams)).url;
    String additional = sdkInfo.overrideUrl;
    // A non-empty override is appended URL-encoded as an "additional" parameter. The separator is
    // "?" when the URL has no query and "&" otherwise. For example, "/p?a=1" with override "x/y"
    // becomes "/p?a=1&additional=x%2Fy".
    if(additional != null && !additional.isEmpty()) {
      String paramSeparator = url.getQuery() == null ? "?" : "&";
      url = new URL(url.toExternalForm() + paramSeparator + "additional" + "=" + URLEncoder.encode(additional,"UTF-8"));
    }
    return url;
  }

  private void fetchPolicy(Long policyVersion, Long userConfigVersion, ByteCountListener increaseCountOnRead)
      throws ServiceMapManager.ServiceLookupException, IOException, JSONException, JsonPatcher.JsonPatchException {
    // Two minutes in milliseconds, passed as both timeout arguments of the download.
    final int timeout = 120000;

    Map<String, String> serviceMapParams = new ArrayMap<>();

    // Versions 12 and 3 give FILE_VERSION "12.3". If either version is null, the parameter is the
    // empty string, which is how an unversioned request is built.
    String policyRequestVersion = policyVersion != null && userConfigVersion != null ?
        (policyVersion + "." + userConfigVersion) : "";
    serviceMapParams.put("FILE_VERSION", policyRequestVersion);

    URL policyServiceUrl = buildPolicyUrl(serviceMapParams);
    Logger.i(Logger.LOG_PREFETCH, "Parsed policy url:", policyServiceUrl);

    // Making a request
    ResponseData webResponse = httpUtil.download(policyServiceUrl, timeout, timeout);
    // Time headers are recorded before the status is checked, so error responses also update the
    // offset.
    timeOffsetTracker.updateFromHeaders(webResponse.getHeaders());

    int responseCode = webResponse.getResponseCode();

    // Any status below 300 counts as success. Every other status ends in the IOException below.
    if (responseCode < 300) {
      Logger.i(
          Logger.LOG_DATA_USAGE,
          "Policy fetcher:",
          webResponse.content.length, 0, System.currentTimeMillis(),
          '%');
      String responseString;
      byte[] policyResult = webResponse.content;

      Logger.d("Prefetcher: Policy size is",policyResult.length);
      // The size is reported before parsing, so the downloaded bytes are counted even if parsing
      // or patching fails.
      increaseCountOnRead.onBytesRead(policyResult.length);
      responseString = new String(policyResult, "UTF-8");
      // Parsing, patching and storing run synchronously here, and their JSON and patch exceptions
      // propagate to the caller.
      handlePolicyString(responseString);
      Logger.i(Logger.LOG_PREFETCH, "Policy: updatePolicyByVersion", policyVersion, "->",
          policyManager.getPolicyVersion());
    } else {
      throw new IOException("Policy request produced Http response code " + responseCode +
          " for url: " + policyServiceUrl.toString());
    }
  }

  /**
   * Requests the full policy. Each failure is logged and turned into false. A patch failure also
   * sets the flag, and a success clears it.
   */
  private boolean fetchUnversionedPolicy(ByteCountListener increaseCountOnRead) {
    String willTryAgainMessage = "Will try again at next scheduled interval";
    boolean success;
    try {
      fetchPolicy(null, null, increaseCountOnRead);
      setCriticalFailure(false);
      success = true;
    } catch (IOException e) {
      Logger.w(
          Logger.LOG_PREFETCH,
          e,
          "updatePolicy: IO error reading policy. " + willTryAgainMessage);
      success = false;
    } catch (ServiceMapManager.ServiceLookupException e) {
      Logger.w(
          Logger.LOG_PREFETCH,
          e,
          "updatePolicy: Service map not initialized. May happen due to network issues. " + willTryAgainMessage);
      success = false;
    } catch (JSONException e) {
      Logger.w(
          Logger.LOG_PREFETCH,
          e,
          "updatePolicy: JSONException. Most likely a captive portal (otherwise, the service map service returned a wrong file). " + willTryAgainMessage);
      success = false;
    } catch (JsonPatcher.JsonPatchException e) {
      // Setting the flag makes later updatePolicy calls use this unversioned path until a fetch
      // succeeds.
      Logger.e(e);
      success = false;
      setCriticalFailure(true);
    }
    return success;
  }

  /**
   * Only a patch failure triggers an immediate full fetch. Network, lookup and JSON failures
   * return false and wait for the next call.
   */
  private boolean fetchPolicyWithRetry(
      Long policyVersion,
      Long userConfigVersion,
      ByteCountListener increaseCountOnRead) {
    String willTryAgainMessage = "Will try again at next scheduled interval";
    boolean success;
    try {
      fetchPolicy(policyVersion, userConfigVersion, increaseCountOnRead);
      success = true;
    } catch (IOException e) {
      Logger.w(
          Logger.LOG_PREFETCH,
          e,
          "updatePolicy: IO error reading policy. " + willTryAgainMessage);
      success = false;
    } catch (ServiceMapManager.ServiceLookupException e) {
      Logger.w(
          Logger.LOG_PREFETCH,
          e,
          "updatePolicy: Service map not initialized. May happen due to network issues. " + willTryAgainMessage);
      success = false;
    } catch (JSONException e) {
      Logger.w(
          Logger.LOG_PREFETCH,
          e,
          "updatePolicy: JSONException. Most likely a captive portal (otherwise, the service map service returned a wrong file). " + willTryAgainMessage);
      success = false;
    } catch (JsonPatcher.JsonPatchException e) {
      Logger.e(e);
      // The flag is set before the fallback so that it stays set if the fallback also fails. A
      // successful fallback clears it.
      setCriticalFailure(true);
      success = fetchUnversionedPolicy(increaseCountOnRead);
    }
    return success;
  }

  public boolean updatePolicy(ByteCountListener increaseCountOnRead){
    boolean success;
    // Defaults to false when the flag was never written.
    boolean sufferingCriticalFailure = prefs.getBoolean(criticalFailureKey, false);
    Long policyVersion = policyManager.getPolicyVersion();
    Long userConfigVersion = policyManager.getUserConfigVersion();
    // The full policy is requested when no policy has been applied, when the user-config version
    // is null, or while the flag is set.
    if(policyVersion != null && userConfigVersion != null && !sufferingCriticalFailure) {
      success = fetchPolicyWithRetry(policyVersion, userConfigVersion, increaseCountOnRead);
    } else {
      success = fetchUnversionedPolicy(increaseCountOnRead);
    }
    return success;
  }

  /**
   * Returns only 0 or 4. With wifi or cell usable and both score parameters set, a monitor score
   * of 50 gives 0 and 30 gives 4.
   */
  public int getNetworkScore() {

    // Unusable when neither wifi nor cellular can be used
    NetworkMonitor.CellStats cellStats = networkStats.getCellStats();
    NetworkMonitor.WifiStats wifiStats = networkStats.getWifiStats();
    // Checked first, so an unusable network gives 4 even when the score parameters are missing.
    if (!wifiStats.isUnmeteredConnected() && !cellStats.isUsable()) {
      return 4;
    }

    // If either score parameter is missing, the result is 0 without consulting the monitor's
    // score.
    if (networkScoreParams.cellScore == null || networkScoreParams.wifiScore == null) {
      return 0;
    }

    if (networkStats.getScore() >= minNetworkScore) {
      return 0;
    }

    return 4;
  }
}
