/*
 * Adds a hash index from each key to its earliest node, so find, contains and the lookup inside
 * remove skip the list scan.
 */
package app.cache;

import java.util.HashMap;

public final class LinkedCache<K, V> extends LinkedEntryMap<K, V> {
    public HashMap<K, Node<K, V>> entries = new HashMap<>();

    @Override
    public final Node<K, V> addLast(K key, V value) {
        Node<K, V> node = super.addLast(key, value);
        // The earliest entry of a key stays the one found, as in the list.
        this.entries.putIfAbsent(key, node);
        return node;
    }

    @Override
    public final V remove(K key) {
        // The list removal runs first because it locates the node through find, which reads this
        // index.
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
