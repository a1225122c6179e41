/*
 * Holds the current policy JSON, values derived from it, and the listeners that react to it.
 * storePolicy and notifyPolicyChanged write to a PersistedValue under "pref_policy". Its deliver
 * callback passes each value to applyPolicy, which updates the current policy, user-config
 * version, groups, crawl time and push-period end, then refreshes the callback queue. The queue
 * gives each listener its slice of the policy, ordered by declared tag dependencies. PolicyFetcher
 * reads the versions and current policy from here to build requests and apply patches.
 */
package net.tornetro.sdk.config;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.sdk.utils.callbacks.StateNotifier;
import net.tornetro.sdk.utils.threads.ThreadManager;
import net.tornetro.utils.AsyncResult;
import net.tornetro.utils.ICallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class PolicyManager {
  /**
   * The policy value and its version, plus the fromInitialLoad flag passed through from the
   * persisted value's deliver call.
   */
  public static class PolicyWithMetadata extends AsyncResult<JSONObject> {
    public final boolean fromInitialLoad;

    public PolicyWithMetadata(JSONObject contents, long version, boolean fromInitialLoad) {
      super(contents, version);
      this.fromInitialLoad = fromInitialLoad;
    }
  }

  private final SystemClock clock;
  private final ClientServerTimeTracker timeOffsetTracker;
  private final PolicyVersionMonitor versionMonitor;
  private final ThreadManager threads;
  private JSONObject policyGroups = null;
  private long gcmPeriodEnd = -1;
  private long crawlTime = -2;
  private PolicyWithMetadata currentPolicy = null;
  private Long userConfigVersion = null;

  /**
   * Returns 0 when "v" is missing or not numeric and logs the error. Callers cannot tell this
   * apart from a real version 0.
   */
  public long parseVersion(JSONObject json){
    try {
      return json.getLong("v");
    } catch (JSONException e) {
      Logger.e(e, "policy: failed to get the policy version from json");
      return 0;
    }
  }

  private void updateUserConfigVersion(JSONObject newPolicyJson) {
    // Make user config version null if the new value is -1
    userConfigVersion = newPolicyJson.optLong("ucv", -1);
    // With no "ucv", the result is null. With "ucv": 7, the result is 7. A stored -1 also becomes
    // null.
    if (userConfigVersion == -1) userConfigVersion = null;
  }

  private static class PolicyListenerCallback implements ICallback {
    public final PolicyUpdateListener listener;
    public PolicyListenerCallback(PolicyUpdateListener listener) {
      this.listener = listener;
    }

    /**
     * Passes only the entry under the listener's key, read as an object or an array depending on
     * its value type. A null policy or a missing or differently typed entry delivers null.
     * fromInitialLoad is false when the policy is null.
     */
    public void dispatchPolicy(PolicyWithMetadata policyWithMetadata) {
      String key = listener.getConfigKey();

      ValueType valueType = listener.getValueType();

      boolean fromInitialLoad = policyWithMetadata != null && policyWithMetadata.fromInitialLoad;
      JSONObject currentPolicyJson = policyWithMetadata == null ? null : policyWithMetadata.value;
      if(valueType.equals(ValueType.JSONObject)) {
        JSONObject onePolicyLevel =
            currentPolicyJson == null ? null : currentPolicyJson.optJSONObject(key);
        listener.onPolicyUpdated(onePolicyLevel, fromInitialLoad);
      } else {
        JSONArray onePolicyLevelArray =
            currentPolicyJson == null ? null : currentPolicyJson.optJSONArray(key);
        listener.onPolicyUpdated(onePolicyLevelArray, fromInitialLoad);
      }
    }

    @Override public void callback(Object arg) {
      dispatchPolicy((PolicyWithMetadata) arg);
    }
  }

  /**
   * A StateNotifier whose state is the current policy. Its deliverAll orders callbacks by their
   * dependencies.
   */
  private class CallbackQueue extends StateNotifier<PolicyWithMetadata> {
    private final Set<String> satisfiedTags = new HashSet<>();

    @Override protected PolicyWithMetadata getState() {
      return PolicyManager.this.currentPolicy;
    }

    /**
     * Makes one pass over the pending callbacks. Each callback whose dependencies are all
     * satisfied is delivered, its tag is recorded, and it is removed. A tag recorded earlier in a
     * pass can unblock later entries in the same pass, depending on iteration order.
     */
    private boolean removeOnce(Set<CallbackEntry> tempCallbacks) {
      boolean progressMade = false;

      for (Iterator<CallbackEntry> i = tempCallbacks.iterator(); i.hasNext(); ) {
        CallbackEntry entry = i.next();

        final PolicyListenerCallback callback = (PolicyListenerCallback) entry.callback;
        String tag = callback.listener.getTag();
        Set<String> dependencies = callback.listener.getDependencies();

        boolean satisfied = satisfiedTags.containsAll(dependencies);

        Logger.d("Policy callbacks: dependencies for", tag, "satisfied?", satisfied);
        if (satisfied) {
          progressMade = true;
          deliver(callback);
          // A second callback with an already recorded tag throws IllegalStateException.
          boolean newTag = satisfiedTags.add(tag);
          if (!newTag) {
            throw new IllegalStateException(
                "Policy callbacks: multiple callbacks are registered to the same tag \"" + tag + "\"");
          }
          i.remove();
        }
      }
      return progressMade;
    }

    @Override protected void deliverAll(Set tempCallbacks) {
      // Tags are cleared at the start of each round, so every delivery recomputes the order.
      satisfiedTags.clear();
      boolean progressMade = true;

      // Example: A with no dependencies, B needing A, and C needing B are all delivered within at
      // most three passes. A pass that delivers nothing ends the loop.
      while (progressMade && !tempCallbacks.isEmpty()) {
        Logger.d("Policy callbacks: iteration start with", tempCallbacks.size(), "callbacks");
        progressMade = removeOnce(tempCallbacks);
      }
      // Leftover callbacks mean a tag is never registered or the dependencies form a cycle, such
      // as X needing Y and Y needing X.
      if (!tempCallbacks.isEmpty()) {
        throw new IllegalStateException("Policy callbacks: a dependency cannot be satisfied. Either it's missing or there's a cyclic dependency");
      }
    }

    public void refresh() {
      complete();
    }
  }

  private final CallbackQueue callbackQueue = new CallbackQueue();
  private final PersistedValue<JSONObject> prefsStore;

  public enum ValueType {
    JSONObject, JSONArray
  }
  public void registerListener(PolicyUpdateListener policyUpdateListener){
    callbackQueue.register(StateNotifier.Repeats.ALWAYS, new PolicyListenerCallback(policyUpdateListener));
  }

  @Inject PolicyManager(
      TornetroPreferences prefs,
      SystemClock clock,
      PolicyVersionMonitor policyVersionMonitor,
      ThreadManager threads,
      ClientServerTimeTracker clientServerTimeOffsetTracker
  ){
    this.clock = clock;
    this.versionMonitor = policyVersionMonitor;
    this.threads = threads;
    this.timeOffsetTracker = clientServerTimeOffsetTracker;

    this.prefsStore = new PersistedValue<>(
        prefs,
        "pref_policy",
        false,
        new PersistedValue.JsonValueParser() {
          // A null value still installs a policy with version 0, so getPolicyVersion returns 0
          // rather than null. The user-config version becomes null, so PolicyFetcher requests the
          // full policy.
          public void applyPolicy(JSONObject newPolicyJson, boolean isInitialLoad) {
            if(newPolicyJson != null) {
              long version = parseVersion(newPolicyJson);
              updateUserConfigVersion(newPolicyJson);

              currentPolicy = new PolicyWithMetadata(newPolicyJson, version, isInitialLoad);
              // Groups are read from "g". A missing crawl time becomes -2 and a missing
              // push-period end becomes -1.
              policyGroups = newPolicyJson.optJSONObject("g");
              crawlTime = newPolicyJson.optLong("cT", -2);
              gcmPeriodEnd = newPolicyJson
                  .optLong("nG", -1);

              Logger
                  .d("Policy: firing callbacks for policy version", version, "time of end of GCM period",
                      gcmPeriodEnd);
            } else {
              // Groups, crawl time and push-period end keep their previous values on this branch.
              userConfigVersion = null;
              currentPolicy = new PolicyWithMetadata(null, 0, isInitialLoad);
            }
            // Runs on both branches, so listeners also receive the null policy.
            callbackQueue.refresh();
          }

          public JSONObject parsePolicy(String data) throws JSONException {
            return new JSONObject(data);
          }

          @Override
          public Object parse(String data) throws JSONException {
            return parsePolicy(data);
          }

          @Override
          public void deliver(Object value, boolean fromInitialLoad) {
            applyPolicy((JSONObject) value, fromInitialLoad);
          }
        });
  }

  public void clearPolicy(){
    versionMonitor.loadDirty();
    prefsStore.load();
  }

  public Long getPolicyVersion() {
    // Null only before any value has been applied.
    return currentPolicy == null ? null : currentPolicy.version;
  }

  public Long getUserConfigVersion(){
    return userConfigVersion;
  }

  public AsyncResult<JSONObject> getCurrentPolicy(){
    return currentPolicy;
  }

  public long getCrawlTime(){
    return crawlTime;
  }

  /**
   * PolicyFetcher calls this after patching. Protected access is enough because both classes share
   * a package.
   */
  protected void storePolicy(JSONObject newPolicyJson){
    prefsStore.setData(newPolicyJson);
  }

  public JSONObject getPolicyGroup(String groupName) {
    JSONObject policyGroup = null;
    if (policyGroups != null) {
      policyGroup = policyGroups.optJSONObject(groupName);
    }

    return policyGroup;
  }


  public boolean isInPushPeriod(){
    long serverTimeNow = clock.currentTimeMillis();
    // The "nG" value is multiplied by 1000 before the tracker converts it. For example, 5000
    // becomes 5,000,000 ms, which is then compared with the clock's time.
    long timeOfEndOfGcm = timeOffsetTracker.toServerTime(gcmPeriodEnd * 1000);
    if(serverTimeNow >= timeOfEndOfGcm) {
      Logger.d("OUT OF PUSH PERIOD.", serverTimeNow, '>', timeOfEndOfGcm);
    }
    // True only while the current time is strictly before the converted end.
    return serverTimeNow < timeOfEndOfGcm;
  }

  public boolean isPolicyStale(){
    return versionMonitor.isDirty();
  }

  /**
   * Runs on a new thread from ThreadManager, so the method may return before the null policy is
   * written.
   */
  public void notifyPolicyChanged() {
    // Stores an empty policy on a separate thread
    threads.runInNewThread(new Runnable() {
      @Override
      public void run() {
        prefsStore.setData(null);
      }
    });
  }
}
