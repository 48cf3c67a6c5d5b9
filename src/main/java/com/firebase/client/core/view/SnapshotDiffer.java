/*
 * Finds child-level events by comparing data trees before and after a change at one path, and
 * hands each watched path's result to a DiffListener. diff walks the mask tree down changePath,
 * comparing only the one child that leads toward the change at each ancestor holding a value. It
 * then visits the mask below changePath and compares every child there with compareChildren.
 * compareChild sorts each child's difference into removed, added, moved and changed lists, and the
 * callers join those lists in that order.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Constants;
import com.firebase.client.core.Path;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares two data trees after a change at one path, at each path of a mask tree that holds a
 * value, and reports the child changes found there.
 */
public class SnapshotDiffer {

    /**
     * Called once for each mask path that holds a value, with the node the view should now hold
     * there and the changes found at that path.
     */
    public interface DiffListener {
        public void onDiff(Path path, Node newSnapshot, List<Change> changes);
    }

    /**
     * At an ancestor of changePath only the child toward changePath can have changed; its new node
     * is the old one with newRoot's data put in at changePath. At changePath and below, all
     * children of oldRoot and newRoot are compared.
     */
    public static <T> void diff(final Node oldRoot, final Node newRoot, Path changePath, Tree<T> mask, final DiffListener listener) {
        // tree follows mask down changePath, path is the part walked so far, and rest is the part
        // still ahead.
        Tree<T> tree = mask;
        Path path = new Path("");
        Path rest = changePath;
        // Fetched once and reused at every ancestor, since each ancestor's new child is rebuilt
        // around this same node.
        Node changedNode = newRoot.getChild(changePath);
        while (!rest.isEmpty()) {
            String front = rest.getFront();
            // Mask paths without a value have no listener, so nothing is compared there.
            if (tree.getValue() != null) {
                Node oldNode = oldRoot.getChild(path);
                Node oldChild = oldNode.getImmediateChild(front);
                // rest.popFront() is the path from the child to changePath; with changePath /a/b/c
                // at the root, front is a and the old child a gets b/c replaced by changedNode.
                Node newChild = oldChild.updateChild(rest.popFront(), changedNode);
                List<Change> changes = new ArrayList<Change>();
                List<Change> moved = new ArrayList<Change>();
                List<Change> changed = new ArrayList<Change>();
                // One list is passed as both removed and added; for a single child only one of
                // those can happen, and moved and changed are appended after it.
                compareChild(front, oldChild, newChild, changes, changes, moved, changed);
                changes.addAll(moved);
                changes.addAll(changed);
                // Built from oldRoot with only this one child swapped, so the node passed on
                // differs from oldNode only on the way to changePath.
                listener.onDiff(path, oldNode.updateImmediateChild(front, newChild), changes);
            }
            // When the loop ends, tree is the mask's subtree at changePath.
            tree = tree.subTree(new Path(front));
            path = path.child(front);
            rest = rest.popFront();
        }
        tree.forEachDescendant(new Tree.TreeVisitor<T>() {
            @Override
            public void visitTree(Tree<T> subTree) {
                // Every visited mask entry with a value, at or below changePath, gets a full
                // comparison of its children.
                if (subTree.getValue() != null) {
                    Path subPath = subTree.getPath();
                    Node newNode = newRoot.getChild(subPath);
                    listener.onDiff(subPath, newNode, compareChildren(oldRoot.getChild(subPath), newNode));
                }
            }
        }, true, false);
    }

    /**
     * Removed children first, in the old order, then added, moved and changed ones in the new order.
     */
    private static List<Change> compareChildren(final Node oldNode, final Node newNode) {
        final List<Change> removed = new ArrayList<Change>();
        final List<Change> added = new ArrayList<Change>();
        final List<Change> moved = new ArrayList<Change>();
        final List<Change> changed = new ArrayList<Change>();
        // A leaf has no children to lose, and only a ChildrenNode supports forEachChild.
        if (!oldNode.isLeafNode()) {
            ((ChildrenNode) oldNode).forEachChild(new ChildrenNode.ChildVisitor() {
                @Override
                public void visitChild(String name, Node oldChild) {
                    // A missing child comes back as EmptyNode, never null, so isEmpty detects the
                    // removal.
                    if (newNode.getImmediateChild(name).isEmpty()) {
                        removed.add(new Change(Constants.EventType.CHILD_REMOVED, oldChild, name));
                    }
                }
            });
        }
        if (!newNode.isLeafNode()) {
            ((ChildrenNode) newNode).forEachChild(new ChildrenNode.ChildVisitor() {
                @Override
                public void visitChild(String name, Node newChild) {
                    // Each new child is checked against its old counterpart; a name that is
                    // missing in oldNode reads as EmptyNode and becomes an add.
                    compareChild(name, oldNode.getImmediateChild(name), newChild, removed, added, moved, changed);
                }
            });
        }
        // The lists are joined in the removed, added, moved, changed order that the javadoc
        // promises.
        removed.addAll(added);
        removed.addAll(moved);
        removed.addAll(changed);
        return removed;
    }

    /**
     * Nothing is reported when both sides are empty. When both sides exist, a priority change and
     * a content change are tested separately, so one child can yield both CHILD_MOVED and
     * CHILD_CHANGED.
     */
    private static void compareChild(String name, Node oldChild, Node newChild, List<Change> removed,
                                     List<Change> added, List<Change> moved, List<Change> changed) {
        if (oldChild.isEmpty() && !newChild.isEmpty()) {
            added.add(new Change(Constants.EventType.CHILD_ADDED, newChild, name));
        } else if (!oldChild.isEmpty() && newChild.isEmpty()) {
            removed.add(new Change(Constants.EventType.CHILD_REMOVED, oldChild, name));
        } else if (!oldChild.isEmpty()) {
            // Both priorities come from the same ordering, so a null priority against any string
            // priority counts as a move.
            if (oldChild.getPriority().compareTo(newChild.getPriority()) != 0) {
                moved.add(new Change(Constants.EventType.CHILD_MOVED, newChild, name));
            }
            // Node hashes include the priority, so a priority change alone also produces
            // CHILD_CHANGED; the test expects "moved" and then "changed" for this reason.
            if (!oldChild.getHash().equals(newChild.getHash())) {
                changed.add(new Change(Constants.EventType.CHILD_CHANGED, newChild, name));
            }
        }
    }
}
