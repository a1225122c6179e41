package android.support.v4.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the support library's SimpleArrayMap (its v4 classes are not served here): a map whose entries can
 * also be read by index, kept here in insertion order.
 */
public class SimpleArrayMap<K, V> {
    final LinkedHashMap<K, V> map;

    public SimpleArrayMap() {
        map = new LinkedHashMap<K, V>();
    }

    public SimpleArrayMap(int capacity) {
        map = new LinkedHashMap<K, V>(capacity);
    }

    /** A copy of the map, or an empty map for null. */
    public SimpleArrayMap(SimpleArrayMap<K, V> map) {
        this.map = map == null ? new LinkedHashMap<K, V>() : new LinkedHashMap<K, V>(map.map);
    }

    public V get(Object key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    public K keyAt(int index) {
        return new ArrayList<K>(map.keySet()).get(index);
    }

    public V valueAt(int index) {
        return new ArrayList<V>(map.values()).get(index);
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
