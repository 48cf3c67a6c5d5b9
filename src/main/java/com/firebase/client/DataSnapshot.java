package com.firebase.client;

import com.firebase.client.snapshot.Node;

public class DataSnapshot {

    private final Firebase ref;
    private final Node node;

    public DataSnapshot(Firebase ref, Node node) {
        this.ref = ref;
        this.node = node;
    }

    public String getName() {
        return ref.getName();
    }

    /**
     * @return a String, a Boolean, a Map of the children's values, or null
     */
    public Object getValue() {
        return node.getValue();
    }
}
