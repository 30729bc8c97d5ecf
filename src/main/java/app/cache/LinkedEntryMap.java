/*
 * Keeps entries in a doubly linked list with head, tail and a size count, appending at the tail
 * and removing by key after a linear search. Iterators are registered in a weak map, and remove()
 * tells each still-reachable one about a node before unlinking it, so the iterator can step past
 * that node or pull its end back and carry on. iterator() walks from head to tail and serves
 * toString, equals and hashCode, while createIterator() gives a cursor that returns the nodes
 * themselves. Nodes compare by key and value and reject setValue.
 */
package app.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedEntryMap<K, V> implements Iterable<Map.Entry<K, V>> {
    /**
     * Weak keys let an iterator that nothing references any more drop out once collected, so
     * registering needs no matching unregister call; the Boolean values are never read here.
     */
    public WeakHashMap<RemovalListener<K, V>, Boolean> iterators = new WeakHashMap<>();
    public Node<K, V> head;
    public Node<K, V> tail;
    /**
     * Changed by addLast and remove; equals compares it before walking any entries.
     */
    public int size = 0;

    /**
     * Cursor over nodes: first means next() has not run yet, or that the node it stood on was
     * removed with nothing before it, so the next call starts again from head.
     */
    public final class ListIterator implements Iterator, RemovalListener<K, V> {
        public Node<K, V> current;
        public boolean first = true;

        @Override
        public final void onEntryRemoved(Node<K, V> entryToRemove) {
            Node<K, V> node = this.current;
            // Runs before remove() unlinks the node, so node.prev is still its predecessor;
            // stepping back there makes the following next() return whatever then follows. With no
            // predecessor, first is set so the walk restarts at the new head.
            if (entryToRemove == node) {
                this.current = node.prev;
                this.first = this.current == null;
            }
        }

        @Override
        public final boolean hasNext() {
            if (this.first) {
                return LinkedEntryMap.this.head != null;
            }
            Node<K, V> node = this.current;
            return (node == null || node.next == null) ? false : true;
        }

        @Override
        public final Object next() {
            if (this.first) {
                this.first = false;
                this.current = LinkedEntryMap.this.head;
            } else {
                Node<K, V> node = this.current;
                // Calling next() past the end yields null rather than throwing
                // NoSuchElementException.
                this.current = node != null ? node.next : null;
            }
            return this.current;
        }
    }

    @Override
    public final Iterator<Map.Entry<K, V>> iterator() {
        // Built with head as start and tail as bound; its prevOf follows next links, so it walks
        // head to tail and stops after returning tail, and an empty list gives a null start so
        // hasNext is false at once. Registering it lets remove() adjust it mid-walk, but a node
        // appended later lies past the bound and is not reached.
        BaseIterator descendingIterator = new DescendingIterator(this.head, this.tail);
        this.iterators.put(descendingIterator, Boolean.valueOf(false));
        return descendingIterator;
    }

    /**
     * Linear scan returning the first node whose key equals the argument; keys stored in nodes
     * must be non-null because equals is called on them. LinkedCache overrides this, and remove()
     * goes through the override.
     */
    public Node<K, V> find(K key) {
        for (Node<K, V> node = this.head; node != null; node = node.next) {
            if (node.key.equals(key)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Returns null when no node has the key; otherwise only the first matching node is removed and
     * its value returned.
     */
    public V remove(K key) {
        Node<K, V> find = find(key);
        if (find == null) {
            return null;
        }
        this.size--;
        // Listeners must hear about the node before the links below change, since their
        // onEntryRemoved reads its prev and next, and those are cleared at the end of this method.
        if (!this.iterators.isEmpty()) {
            Iterator<RemovalListener<K, V>> it = this.iterators.keySet().iterator();
            while (it.hasNext()) {
                it.next().onEntryRemoved(find);
            }
        }
        // A missing predecessor means the node was head and a missing successor means it was tail;
        // removing a lone node leaves both head and tail null.
        Node<K, V> node = find.prev;
        if (node != null) {
            node.next = find.next;
        } else {
            this.head = find.next;
        }
        Node<K, V> node2 = find.next;
        if (node2 != null) {
            node2.prev = node;
        } else {
            this.tail = node;
        }
        // Cleared so a node still held elsewhere no longer points into the list.
        find.next = null;
        find.prev = null;
        return find.value;
    }

    /**
     * Appends without looking for an existing key, so one key can sit in several nodes and find
     * returns the earliest. Registered iterators are not told about the new node.
     */
    public Node<K, V> addLast(K key, V value) {
        Node<K, V> entry = new Node<>(key, value);
        this.size++;
        Node<K, V> node = this.tail;
        if (node == null) {
            this.head = entry;
            this.tail = entry;
        } else {
            node.next = entry;
            entry.prev = node;
            this.tail = entry;
        }
        return entry;
    }

    /**
     * Registered like iterator() so removals keep its cursor on a node still in the list.
     */
    public final ListIterator createIterator() {
        ListIterator listIterator = new ListIterator();
        this.iterators.put(listIterator, false);
        return listIterator;
    }

    @Override
    public final String toString() {
        StringBuilder u = app.outline.StringAndPrefsUtils.builderOf("[");
        Iterator iterator = iterator();
        // Entries go head to tail as key=value, with a comma and space between them and none after
        // the last; an empty list prints only the brackets.
        while (true) {
            BaseIterator baseIterator = (BaseIterator) iterator;
            if (!baseIterator.hasNext()) {
                return u.append("]").toString();
            }
            u.append(((Map.Entry) baseIterator.next()).toString());
            if (baseIterator.hasNext()) {
                u.append(", ");
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinkedEntryMap)) {
            return false;
        }
        LinkedEntryMap<K, V> linkedEntryMap = (LinkedEntryMap) obj;
        // Different sizes cannot match, so the walk is skipped.
        if (this.size != linkedEntryMap.size) {
            return false;
        }
        Iterator it = iterator();
        Iterator iterator = linkedEntryMap.iterator();
        while (true) {
            BaseIterator baseIterator = (BaseIterator) it;
            if (baseIterator.hasNext()) {
                BaseIterator baseIterator2 = (BaseIterator) iterator;
                if (baseIterator2.hasNext()) {
                    Object next = baseIterator.next();
                    Object next2 = baseIterator2.next();
                    // Nodes compare by key and value, so the same entries in another order make
                    // the lists unequal.
                    if ((next == null && next2 != null) || (next != null && !next.equals(next2))) {
                        return false;
                    }
                    continue;
                }
            }
            // Reached once either side runs out; the lists are equal only if both ran out
            // together.
            return (baseIterator.hasNext() || ((BaseIterator) iterator).hasNext()) ? false : true;
        }
    }

    @Override
    public final int hashCode() {
        Iterator<Map.Entry<K, V>> it = iterator();
        int i = 0;
        while (true) {
            BaseIterator baseIterator = (BaseIterator) it;
            if (!baseIterator.hasNext()) {
                return i;
            }
            // Sum of the node hashes, so order does not change it and lists equal under equals,
            // which hold equal nodes pairwise, hash alike; int overflow wraps.
            i += ((Map.Entry) baseIterator.next()).hashCode();
        }
    }

    /**
     * Called by remove() with the node about to be unlinked, while its prev and next links are
     * still intact.
     */
    public interface RemovalListener<K, V> {
        void onEntryRemoved(Node<K, V> node);
    }

    /**
     * nextOf steps to prev and prevOf to next, so when built as in iterator() it returns nodes
     * from the start toward the bound along next links, and a removed bound moves back one node
     * along prev.
     */
    public static final class DescendingIterator<K, V> extends BaseIterator<K, V> {
        public DescendingIterator(Node<K, V> node, Node<K, V> node2) {
            super(node, node2);
        }

        @Override
        public final Node<K, V> nextOf(Node<K, V> node) {
            return node.prev;
        }

        @Override
        public final Node<K, V> prevOf(Node<K, V> node) {
            return node.next;
        }
    }

    /**
     * Mirror of DescendingIterator: it advances along prev links and pulls a removed bound back
     * along next links.
     */
    public static final class AscendingIterator<K, V> extends BaseIterator<K, V> {
        public AscendingIterator(Node<K, V> node, Node<K, V> node2) {
            super(node, node2);
        }

        @Override
        public final Node<K, V> nextOf(Node<K, V> node) {
            return node.next;
        }

        @Override
        public final Node<K, V> prevOf(Node<K, V> node) {
            return node.prev;
        }
    }

    /**
     * Returns nodes from nextEntry, advancing with prevOf, until it has returned bound; a null
     * bound ends the walk after the current node.
     */
    public abstract static class BaseIterator<K, V> implements Iterator, RemovalListener<K, V> {
        public Node<K, V> bound;
        public Node<K, V> nextEntry;

        public BaseIterator(Node node, Node node2) {
            this.bound = node2;
            this.nextEntry = node;
        }

        @Override
        public final boolean hasNext() {
            return this.nextEntry != null;
        }

        @Override
        public final void onEntryRemoved(Node<K, V> entryToRemove) {
            Node<K, V> node = this.bound;
            // When the removed node is both the bound and the next to return, nothing is left, so
            // both are cleared.
            if (node == entryToRemove && entryToRemove == this.nextEntry) {
                this.bound = null;
                this.nextEntry = null;
            }
            // A removed bound is replaced by its neighbour on the start side, so the walk still
            // ends on a node that stays in the list.
            if (this.bound == entryToRemove) {
                this.bound = nextOf(node);
            }
            Node<K, V> node2 = this.nextEntry;
            // A removed next entry is skipped by one step unless it was also the bound. Example,
            // nodes A, B, C from iterator() after A was returned: removing B sets nextEntry to C,
            // while removing C instead moves the bound to B, so B is the last node returned.
            if (node2 == entryToRemove) {
                Node<K, V> node3 = this.bound;
                this.nextEntry = (node2 == node3 || node3 == null) ? null : prevOf(node2);
            }
        }

        public abstract Node<K, V> nextOf(Node<K, V> node);

        public abstract Node<K, V> prevOf(Node<K, V> node);

        @Override
        public final Object next() {
            Node<K, V> node = this.nextEntry;
            Node<K, V> node2 = this.bound;
            // The next entry is worked out from the node being returned, so the bound itself is
            // still returned and then ends the walk; past the end next() returns null instead of
            // throwing.
            this.nextEntry = (node == node2 || node2 == null) ? null : prevOf(node);
            return node;
        }
    }

    /**
     * Map.Entry whose key and value are fixed; only the links change. hashCode and equals call
     * methods on both key and value, so each must be non-null for them.
     */
    public static final class Node<K, V> implements Map.Entry<K, V> {
        public final K key;
        public Node<K, V> next;
        public Node<K, V> prev;
        public final V value;

        @Override
        public final K getKey() {
            return this.key;
        }

        @Override
        public final V getValue() {
            return this.value;
        }

        @Override
        public final V setValue(V v) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public final int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        @Override
        public final String toString() {
            return this.key + "=" + this.value;
        }

        @Override
        public final boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node node = (Node) obj;
            return this.key.equals(node.key) && this.value.equals(node.value);
        }
    }
}
