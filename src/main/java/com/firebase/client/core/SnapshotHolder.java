package com.firebase.client.core;

import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;

/**
 * Holds one data tree and replaces the node at a path on update.
 */
public class SnapshotHolder {

    private Node rootNode;

    public SnapshotHolder() {
        this.rootNode = EmptyNode.Empty();
    }

    public Node getRootNode() {
        return rootNode;
    }

    public Node getNode(Path path) {
        return rootNode.getChild(path);
    }

    public void update(Path path, Node node) {
        rootNode = rootNode.updateChild(path, node);
    }
}
