/*
 * An immutable pair of a node and the path it belongs to.
 */
package com.firebase.client.utilities.tuple;

import com.firebase.client.core.Path;
import com.firebase.client.snapshot.Node;

public class NodeAndPath {

    private Node node;
    private Path path;

    public NodeAndPath(Node node, Path path) {
        this.node = node;
        this.path = path;
    }

    public Node getNode() {
        return node;
    }

    public Path getPath() {
        return path;
    }
}
