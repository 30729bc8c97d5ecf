package app.cache;

import java.util.HashMap;

/**
 * find and contains consult only the HashMap, never the list. remove updates both.
 */
public final class LinkedCache<K, V> extends LinkedEntryMap<K, V> {
    public HashMap<K, Node<K, V>> entries = new HashMap<>();

    @Override
    public final V remove(K key) {
        V value = super.remove(key);
        this.entries.remove(key);
        return value;
    }

    @Override
    public final Node<K, V> find(K key) {
        return this.entries.get(key);
    }

    public final boolean contains(K key) {
        return this.entries.containsKey(key);
    }
}
