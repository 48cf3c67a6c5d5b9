package com.firebase.client.collection;

/**
 * The visitors that ImmutableSortedMap's traversals call.
 */
public interface LLRBNode {

    public interface NodeVisitor<K, V> {
        public void visitEntry(K key, V value);
    }

    public interface ShortCircuitingNodeVisitor<K, V> {
        /**
         * @return false to stop the walk
         */
        public boolean shouldContinue(K key, V value);
    }
}
