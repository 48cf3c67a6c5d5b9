/*
 * An immutable inner node of the data tree that keeps its children in an ImmutableSortedMap and
 * reports values, hashes and predecessors in that map's order. Reads use getImmediateChild and
 * getChild, which return EmptyNode for any absent name. Writes use updateImmediateChild and
 * updateChild, which rebuild each ancestor on the way up and return new nodes. Emptiness depends
 * only on the children, so the shared EmptyNode is what remains when the last child goes.
 */
package com.firebase.client.snapshot;

import com.firebase.client.collection.ImmutableSortedMap;
import com.firebase.client.collection.LLRBNode;
import com.firebase.client.core.Path;
import com.firebase.client.utilities.Utilities;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node with named children kept in name order. Once a child with a priority goes in, the result
 * is a SortedChildrenNode, which orders by priority and then name.
 */
public class ChildrenNode implements Node {

    /**
     * Walks children with visitChild; visitEntry is what the sorted maps call.
     */
    public abstract static class ChildVisitor implements LLRBNode.NodeVisitor<String, Node> {
        /**
         * Lets one visitor object serve both the map's traversal callback and the node's own
         * forEachChild.
         */
        @Override
        public void visitEntry(String key, Node value) {
            visitChild(key, value);
        }

        public abstract void visitChild(String name, Node child);
    }

    public interface ShortCircuitingChildVisitor extends LLRBNode.ShortCircuitingNodeVisitor<String, Node> {
    }

    protected NodePriority priority;
    /**
     * Key order in this map is the child order that every traversal, getValue, getHash and
     * getPredecessorChildName follows.
     */
    protected ImmutableSortedMap<String, Node> children;

    public ChildrenNode(NodePriority priority, ImmutableSortedMap<String, Node> children) {
        this.priority = priority;
        this.children = children;
    }

    @Override
    public boolean isLeafNode() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // The priority plays no part: a node without children counts as empty even when it has a
        // priority.
        return this.children.isEmpty();
    }

    @Override
    public NodePriority getPriority() {
        return this.priority;
    }

    @Override
    public Node updatePriority(NodePriority priority) {
        return new ChildrenNode(priority, this.children);
    }

    @Override
    public Node getImmediateChild(String name) {
        Node child = this.children.get(name);
        // Returning EmptyNode instead of null lets callers chain getChild and isEmpty without null
        // checks.
        return child == null ? EmptyNode.Empty() : child;
    }

    @Override
    public Node getChild(Path path) {
        String front = path.getFront();
        // A null front means the path is used up. /a/b resolves as
        // getImmediateChild("a").getChild(/b).
        if (front == null) {
            return this;
        }
        return getImmediateChild(front).getChild(path.popFront());
    }

    @Override
    public Node updateImmediateChild(String name, Node newChildNode) {
        // Setting a child to an empty node deletes it, so this method never stores an empty child.
        ImmutableSortedMap<String, Node> newChildren = newChildNode.isEmpty()
                ? this.children.remove(name) : this.children.insert(name, newChildNode);
        // Removing the last child returns the shared EmptyNode, and this node's priority is lost
        // with it.
        if (newChildren.isEmpty()) {
            return EmptyNode.Empty();
        }
        ChildrenNode result = new ChildrenNode(this.priority, newChildren);
        // Only the inserted child's priority is checked; an insert or removal with a null priority
        // keeps a plain ChildrenNode.
        if (!newChildNode.getPriority().isNull()) {
            return SortedChildrenNode.from(result);
        }
        return result;
    }

    @Override
    public Node updateChild(Path path, Node node) {
        String front = path.getFront();
        if (front == null) {
            return node;
        }
        // Recursion rebuilds each level: updateChild(/a/b, n) becomes updateImmediateChild("a",
        // child a updated at /b).
        return updateImmediateChild(front, getImmediateChild(front).updateChild(path.popFront(), node));
    }

    @Override
    public String getPredecessorChildName(String childName, Node childNode) {
        // Uses the map's key order only; childNode is not consulted.
        return this.children.getPredecessorKey(childName);
    }

    public Iterator<Map.Entry<String, Node>> getIterator() {
        return this.children.getIterator();
    }

    public void forEachChild(ChildVisitor visitor) {
        this.children.inOrderTraversal(visitor);
    }

    public void forEachChild(ShortCircuitingChildVisitor visitor, boolean reverse) {
        // The short-circuiting visitor can stop the walk early, from either end.
        if (reverse) {
            this.children.shortCircuitingReverseOrderTraversal(visitor);
        } else {
            this.children.shortCircuitingInOrderTraversal(visitor);
        }
    }

    public String getFirstChildName() {
        return this.children.getMinKey();
    }

    public String getLastChildName() {
        return this.children.getMaxKey();
    }

    @Override
    public Object getValue() {
        // The empty case yields null, not an empty map, and the LinkedHashMap keeps the children
        // in sorted order.
        if (isEmpty()) {
            return null;
        }
        final Map<String, Object> value = new LinkedHashMap<String, Object>();
        forEachChild(new ChildVisitor() {
            @Override
            public void visitChild(String name, Node child) {
                value.put(name, child.getValue());
            }
        });
        return value;
    }

    @Override
    public String getHash() {
        if (isEmpty()) {
            return "";
        }
        final StringBuilder toHash = new StringBuilder();
        // A null priority adds nothing, so a node with no priority hashes from its children alone.
        if (!this.priority.isNull()) {
            toHash.append("priority:").append(this.priority.getHash()).append(":");
        }
        forEachChild(new ChildVisitor() {
            @Override
            public void visitChild(String name, Node child) {
                // Each child adds its name and its own hash, so a change anywhere below alters the
                // hash of every ancestor.
                toHash.append(":").append(name).append(":").append(child.getHash());
            }
        });
        return Utilities.sha1HexDigest(toHash.toString());
    }
}
