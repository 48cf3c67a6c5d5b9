/*
 * The ordering key of a node, where isNull marks a missing priority.
 */
package com.firebase.client.snapshot;

public interface NodePriority extends Comparable<NodePriority> {
    boolean isNull();

    Object getValue();

    String getHash();
}
