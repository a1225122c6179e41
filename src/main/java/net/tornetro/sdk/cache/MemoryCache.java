package net.tornetro.sdk.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the disk cache keeps in memory: each entry's memory metadata with its slot lengths, and the modifiers of served
 * content.
 */
public class MemoryCache {

    public static class Entry {
        public final HashMap<String, Serializable> metadata;
        public final long[] lengths;

        public Entry(HashMap<String, Serializable> metadata, long[] lengths) {
            this.metadata = metadata;
            this.lengths = lengths;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();
    private final List<CacheModifier> modifiers = new ArrayList<>();

    public synchronized void addModifiers(CacheModifier... added) {
        modifiers.addAll(Arrays.asList(added));
    }

    public synchronized List<CacheModifier> getModifiers() {
        return new ArrayList<>(modifiers);
    }

    public synchronized Entry get(String key) {
        return entries.get(key);
    }

    public synchronized void put(String key, Entry entry) {
        entries.put(key, entry);
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }

    public synchronized void clear() {
        entries.clear();
    }
}
