/*
 * Gives persistent-style updates by copying the whole TreeMap on each insert or actual remove, so
 * a change costs time proportional to the map's size and earlier instances keep their entries.
 * Lookups, min, max and predecessor read the TreeMap directly. The traversals walk the entries in
 * ascending or descending comparator order and call the LLRBNode visitors.
 */
package com.firebase.client.collection;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * A sorted map that is never changed: insert and remove return a new map and leave this one as it
 * was. Each change copies the entries.
 */
public class ImmutableSortedMap<K, V> {

    /**
     * No method changes this map after the constructor has returned; insert and remove change only
     * their own copies.
     */
    private final TreeMap<K, V> map;

    public ImmutableSortedMap(Comparator<K> comparator) {
        this.map = new TreeMap<K, V>(comparator);
    }

    private ImmutableSortedMap(TreeMap<K, V> map) {
        this.map = map;
    }

    public ImmutableSortedMap<K, V> insert(K key, V value) {
        // Because this.map is a TreeMap, the SortedMap copy constructor is chosen, so the copy
        // keeps the comparator; put replaces the value of a key that compares equal.
        TreeMap<K, V> newMap = new TreeMap<K, V>(this.map);
        newMap.put(key, value);
        return new ImmutableSortedMap<K, V>(newMap);
    }

    public ImmutableSortedMap<K, V> remove(K key) {
        // When the key is absent, the same instance is returned and nothing is copied.
        if (!this.map.containsKey(key)) {
            return this;
        }
        TreeMap<K, V> newMap = new TreeMap<K, V>(this.map);
        newMap.remove(key);
        return new ImmutableSortedMap<K, V>(newMap);
    }

    public V get(K key) {
        return this.map.get(key);
    }

    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    /**
     * The key just before the given one, or null when it is first.
     */
    public K getPredecessorKey(K key) {
        // lowerKey returns the largest strictly smaller key, even for a key that is absent: with
        // keys "a" and "c", both "b" and "c" give "a", and "a" gives null.
        return this.map.lowerKey(key);
    }

    public K getMinKey() {
        return this.map.isEmpty() ? null : this.map.firstKey();
    }

    public K getMaxKey() {
        return this.map.isEmpty() ? null : this.map.lastKey();
    }

    public Iterator<Map.Entry<K, V>> getIterator() {
        // The unmodifiable view makes the iterator's remove throw instead of changing the shared
        // map.
        return Collections.unmodifiableMap(this.map).entrySet().iterator();
    }

    public void inOrderTraversal(LLRBNode.NodeVisitor<K, V> visitor) {
        for (Map.Entry<K, V> entry : this.map.entrySet()) {
            visitor.visitEntry(entry.getKey(), entry.getValue());
        }
    }

    public boolean shortCircuitingInOrderTraversal(LLRBNode.ShortCircuitingNodeVisitor<K, V> visitor) {
        return shortCircuitingTraversal(this.map, visitor);
    }

    public boolean shortCircuitingReverseOrderTraversal(LLRBNode.ShortCircuitingNodeVisitor<K, V> visitor) {
        // descendingMap is a reverse-order view of the same map, so nothing is copied.
        return shortCircuitingTraversal(this.map.descendingMap(), visitor);
    }

    /**
     * The walk stops at the first false from the visitor and returns false; it returns true when
     * every entry was visited, including for an empty map.
     */
    private static <K, V> boolean shortCircuitingTraversal(NavigableMap<K, V> map, LLRBNode.ShortCircuitingNodeVisitor<K, V> visitor) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (!visitor.shouldContinue(entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        return true;
    }
}
