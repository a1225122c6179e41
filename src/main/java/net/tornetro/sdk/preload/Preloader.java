/*
 * Rebuilds two lookup tables from the JSON object under the "pIns" policy key each time
 * PolicyManager reports an update: package name to preload end time in milliseconds, and preload
 * id to the set of package names with that id. register() hands the listener to PolicyManager, so
 * it has to be called after the injected fields are set. Each update clears both maps and refills
 * them from the "nP" and "p2P" arrays while holding the lock. Until the first update arrives, both
 * maps are empty.
 */
package net.tornetro.sdk.preload;

import android.support.v4.util.SimpleArrayMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.ClientServerTimeTracker;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.PolicyUpdateListener;
import net.tornetro.sdk.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class Preloader {

    @Inject
    PolicyManager policy;

    @Inject
    ClientServerTimeTracker clientTimeOffsetTracker;

    /**
     * map (preload id): package names
     */
    private final SimpleArrayMap<Integer, Set<String>> preloadIdPackages = new SimpleArrayMap<>();

    /**
     * map (package name): preload end time in milliseconds
     */
    private final SimpleArrayMap<String, Long> preloadTimes = new SimpleArrayMap<>();

    /**
     * Guards both maps, so that any code holding the same lock sees the clear and the refill as
     * one step.
     */
    private final Object lock = new Object();

    @Inject
    public Preloader() {
    }

    /**
     * Receives the "pIns" section as a JSONObject and replaces all previously parsed preload data
     * with what the new response contains.
     */
    private final PolicyUpdateListener policyListener = new PolicyUpdateListener() {
        @Override
        public void onPolicyUpdated(JSONObject policyResponse, boolean initial) {
            synchronized (lock) {

                // Clearing comes before the null check, so a null response, or one without "nP"
                // and "p2P", leaves both maps empty rather than stale.
                preloadTimes.clear();
                preloadIdPackages.clear();

                if (policyResponse == null) {
                    return;
                }

                final JSONArray preloadEndTimeInSeconds = policyResponse.optJSONArray("nP");
                if (preloadEndTimeInSeconds != null) {
                    // Entries are parsed one at a time; a malformed entry is logged and skipped
                    // while the others are still stored.
                    for (int i = 0; i < preloadEndTimeInSeconds.length(); i++) {
                        try {
                            JSONObject packageTime = preloadEndTimeInSeconds.getJSONObject(i);
                            final String packageName = packageTime.getString("pPn");
                            final Long timeInSeconds = packageTime.getLong("pPt");
                            // For example, "pPt": 1500 is stored as 1500000; a package name that
                            // appears twice keeps the later entry's time.
                            preloadTimes.put(packageName, timeInSeconds * 1000);  // convert to milliseconds
                        } catch (JSONException e) {
                            Logger.e(e, "Preloader: unable to parse preload time in policy");
                        }
                    }
                }

                final JSONArray preloadPackageToIdMapper = policyResponse.optJSONArray("p2P");
                if (preloadPackageToIdMapper != null) {
                    for (int i = 0; i < preloadPackageToIdMapper.length(); i++) {
                        try {
                            JSONObject packageInfo = preloadPackageToIdMapper.getJSONObject(i);
                            final String packageName = packageInfo.getString("pPn");
                            final Integer preloadId = packageInfo.getInt("pPi");
                            // Groups packages by id: entries {pPn:a, pPi:1} and {pPn:b, pPi:1}
                            // give 1 -> {a, b}, and a repeated package under the same id is stored
                            // once.
                            Set<String> idPackages = preloadIdPackages.get(preloadId);
                            if (idPackages == null) {
                                idPackages = new HashSet<>();
                                preloadIdPackages.put(preloadId, idPackages);
                            }
                            idPackages.add(packageName);
                        } catch (JSONException e) {
                            Logger.e(e, "Preloader: unable to parse preload pkg info in policy");
                        }
                    }
                }
            }
        }

        // Does nothing, because this listener declares JSONObject as its value type.
        @Override
        public final void onPolicyUpdated(JSONArray policyResponse, boolean initial) {
        }

        @Override
        public PolicyManager.ValueType getValueType() {
            return PolicyManager.ValueType.JSONObject;
        }

        @Override
        public String getConfigKey() {
            return "pIns";
        }

        @Override
        public String getTag() {
            return getConfigKey();
        }

        @Override
        public Set<String> getDependencies() {
            // No other policy keys need to be processed before this one.
            return Collections.emptySet();
        }
    };

    /**
     * The policy field is set by members injection, so this must run after injection; the maps
     * fill only when PolicyManager calls back.
     */
    public void register() {
        policy.registerListener(policyListener);
    }

}
