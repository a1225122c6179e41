/*
 * Policy consumer contract: key and value type to read, own tag, tags depended on, and update
 * receivers.
 */
package net.tornetro.sdk.config;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public interface PolicyUpdateListener {
  PolicyManager.ValueType getValueType();

  String getConfigKey();

  String getTag();

  Set<String> getDependencies();

  void onPolicyUpdated(JSONObject data, boolean fromInitialLoad);

  void onPolicyUpdated(JSONArray data, boolean fromInitialLoad);
}
