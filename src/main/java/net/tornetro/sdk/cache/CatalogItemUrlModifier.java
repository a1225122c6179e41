package net.tornetro.sdk.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.PolicyUpdateListener;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The canonical form of a URL, the key of the cache and the catalog: the policy's "url_modifiers", an array of
 * {regex, replacement} applied in order; without them, the URL itself.
 */
@Singleton
public class CatalogItemUrlModifier {
    PolicyManager policy;
    SdkInfo sdkInfo;

    private static class Rule {
        final Pattern regex;
        final String replacement;

        Rule(Pattern regex, String replacement) {
            this.regex = regex;
            this.replacement = replacement;
        }
    }

    private volatile List<Rule> rules = Collections.emptyList();

    @Inject
    public CatalogItemUrlModifier() {
    }

    public String canonicalize(String url) {
        String canonical = url;
        for (Rule rule : rules) {
            canonical = rule.regex.matcher(canonical).replaceAll(rule.replacement);
        }
        if (sdkInfo.debugEnabled && !canonical.equals(url)) {
            Logger.d("URL modifier:", url, "->", canonical);
        }
        return canonical;
    }

    public void register() {
        policy.registerListener(new PolicyUpdateListener() {
            @Override
            public PolicyManager.ValueType getValueType() {
                return PolicyManager.ValueType.JSONArray;
            }

            @Override
            public String getConfigKey() {
                return "url_modifiers";
            }

            @Override
            public String getTag() {
                return getConfigKey();
            }

            @Override
            public Set<String> getDependencies() {
                return Collections.emptySet();
            }

            @Override
            public void onPolicyUpdated(JSONObject data, boolean fromInitialLoad) {
            }

            @Override
            public void onPolicyUpdated(JSONArray data, boolean fromInitialLoad) {
                List<Rule> newRules = new ArrayList<>();
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject rule = data.optJSONObject(i);
                    if (rule != null && rule.has("regex")) {
                        newRules.add(new Rule(Pattern.compile(rule.optString("regex")), rule.optString("replacement", "")));
                    }
                }
                rules = newRules;
            }
        });
    }
}
