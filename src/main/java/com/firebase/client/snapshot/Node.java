package com.firebase.client.snapshot;

import com.firebase.client.core.Path;

/**
 * An immutable piece of the data tree: a leaf value or a set of named children, with a priority.
 * Every update returns a new node; a missing child is EmptyNode, never null.
 */
public interface Node {
    boolean isLeafNode();

    boolean isEmpty();

    NodePriority getPriority();

    Node updatePriority(NodePriority priority);

    Node getImmediateChild(String name);

    Node getChild(Path path);

    Node updateImmediateChild(String name, Node node);

    Node updateChild(Path path, Node node);

    /**
     * The name of the child that sorts just before the given one, or null when it is first.
     */
    String getPredecessorChildName(String childName, Node childNode);

    /**
     * The plain value: a String, a Boolean, a Map of the children's values, or null when empty.
     */
    Object getValue();

    String getHash();
}
