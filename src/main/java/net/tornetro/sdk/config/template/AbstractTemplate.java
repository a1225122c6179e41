/*
 * Replaces {NAME} placeholders in a string with values from named sources that subclasses register
 * in the shared getters map.
 */
package net.tornetro.sdk.config.template;

import android.support.v4.util.ArrayMap;

import java.util.Map;
import java.util.regex.Matcher;

public abstract class AbstractTemplate implements TemplateFormatter {
    final protected Map<String,ValueSource> getters = new ArrayMap<>();

    /**
     * Each source is asked once per call, in map order, and every occurrence of its placeholder is
     * replaced; e.g. "id={USER_ID}" with USER_ID giving abc becomes "id=abc". The name goes into
     * the regular expression as is, while quoteReplacement keeps $ or \ in values literal.
     */
    @Override
    public String format(String targetValue) {
        for (Map.Entry<String, ValueSource> getterEntry : getters.entrySet()) {
            final String placeholder = getterEntry.getKey();
            final ValueSource getter = getterEntry.getValue();
            final String actualValue = getter.get();
            targetValue = targetValue.replaceAll("\\{" + placeholder + "\\}", Matcher.quoteReplacement(actualValue));
        }
        return targetValue;
    }

    static class ConstantValue implements ValueSource{
        final String value;
        public ConstantValue(String value){
            this.value = value;
        }

        public ConstantValue(int value){
            this.value = String.valueOf(value);
        }

        @Override
        public String get() {
            return value;
        }
    }

    interface ValueSource {
        String get();
    }
}
