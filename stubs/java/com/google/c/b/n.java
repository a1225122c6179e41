package com.google.c.b;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Stand-in for the shaded Guava ImmutableMap in the IMA SDK (obfuscated `n`, not served here): unmodifiable, in insertion order. */
public final class n<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> entries;

    private n(Map<K, V> entries) {
        this.entries = Collections.unmodifiableMap(entries);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return entries.entrySet();
    }

    public static final class a<K, V> {

        private final Map<K, V> entries = new LinkedHashMap<>();

        public a<K, V> a(K key, V value) {
            entries.put(key, value);
            return this;
        }

        public n<K, V> a() {
            return new n<>(new LinkedHashMap<>(entries));
        }
    }
}
