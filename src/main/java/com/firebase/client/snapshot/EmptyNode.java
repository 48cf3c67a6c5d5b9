package com.firebase.client.snapshot;

import com.firebase.client.collection.ImmutableSortedMap;

import java.util.Comparator;

/**
 * The one empty node: a ChildrenNode without children and without a priority.
 */
public class EmptyNode extends ChildrenNode {

    private static final Comparator<String> NAME_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            return a.compareTo(b);
        }
    };

    private static final EmptyNode empty = new EmptyNode();

    public static EmptyNode Empty() {
        return empty;
    }

    private EmptyNode() {
        super(NullPriority.Null(), new ImmutableSortedMap<String, Node>(NAME_ORDER));
    }

    @Override
    public Node updatePriority(NodePriority priority) {
        // An empty node has nothing to carry a priority.
        return this;
    }
}
