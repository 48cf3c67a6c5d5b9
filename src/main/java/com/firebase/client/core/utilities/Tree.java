/*
 * Holds a value at each node of a mutable tree of path segments, in which each node keeps its name
 * and its parent. subTree creates any missing nodes along a path, so looking a path up also grows
 * the tree. Children are kept in a TreeMap, so each walk visits them in the string order of their
 * names. getPath rebuilds a node's path from its chain of parents, and isEmpty checks the values
 * of the node and of everything below it.
 */
package com.firebase.client.core.utilities;

import com.firebase.client.core.Path;

import java.util.Map;
import java.util.TreeMap;

/**
 * A tree of values keyed by path segments. Looking a path up makes the nodes on the way, but a node
 * counts as empty while it holds no value and no child of it holds one.
 */
public class Tree<T> {

    public interface TreeVisitor<T> {
        public void visitTree(Tree<T> tree);
    }

    public interface TreeFilter<T> {
        public boolean filterTreeNode(Tree<T> tree);
    }

    private String name;
    private Tree<T> parent;
    /**
     * The TreeMap orders children by segment name, for example "a" before "b", and each walk below
     * relies on that order.
     */
    private Map<String, Tree<T>> children = new TreeMap<String, Tree<T>>();
    private T value;

    public Tree() {
        this(null, null);
    }

    private Tree(String name, Tree<T> parent) {
        this.name = name;
        this.parent = parent;
    }

    /**
     * An empty path returns this node. For example, "a/b" on an empty tree creates "a", then "b"
     * under it, and returns "b"; a second call reuses both nodes.
     */
    public Tree<T> subTree(Path path) {
        Tree<T> tree = this;
        String front = path.getFront();
        while (front != null) {
            Tree<T> child = tree.children.get(front);
            if (child == null) {
                child = new Tree<T>(front, tree);
                tree.children.put(front, child);
            }
            tree = child;
            path = path.popFront();
            front = path.getFront();
        }
        return tree;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /**
     * Nodes that were created only by lookups count as empty; the check may visit the whole
     * subtree.
     */
    public boolean isEmpty() {
        if (value != null) {
            return false;
        }
        for (Tree<T> child : children.values()) {
            if (!child.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public Tree<T> getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public Path getPath() {
        // The root gives the empty path, so node "b" under "a" gives new
        // Path("").child("a").child("b").
        return parent == null ? new Path("") : parent.getPath().child(name);
    }

    public void forEachChild(TreeVisitor<T> visitor) {
        for (Tree<T> child : children.values()) {
            visitor.visitTree(child);
        }
    }

    /**
     * Visits every node below this one, parents before children.
     */
    public void forEachDescendant(TreeVisitor<T> visitor) {
        forEachDescendant(visitor, false, false);
    }

    /**
     * The flags choose pre-order or post-order for this node, and each child's recursive call
     * always includes that child. For example, with "a" holding child "b", a call on the root with
     * childrenFirst true and includeSelf false visits "b" and then "a".
     */
    public void forEachDescendant(TreeVisitor<T> visitor, boolean includeSelf, boolean childrenFirst) {
        if (includeSelf && !childrenFirst) {
            visitor.visitTree(this);
        }
        for (Tree<T> child : children.values()) {
            child.forEachDescendant(visitor, true, childrenFirst);
        }
        if (includeSelf && childrenFirst) {
            visitor.visitTree(this);
        }
    }

    /**
     * Walks up from the parent; true as soon as the filter says true.
     */
    public boolean forEachAncestor(TreeFilter<T> filter) {
        return forEachAncestor(filter, false);
    }

    public boolean forEachAncestor(TreeFilter<T> filter, boolean includeSelf) {
        // The walk starts at the parent unless includeSelf is set, ends after the root, whose
        // parent is null, and returns false when no node matched.
        Tree<T> tree = includeSelf ? this : this.parent;
        while (tree != null) {
            if (filter.filterTreeNode(tree)) {
                return true;
            }
            tree = tree.parent;
        }
        return false;
    }
}
