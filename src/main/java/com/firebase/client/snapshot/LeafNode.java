/*
 * The shared part of value nodes: a leaf keeps a priority, answers every child lookup with
 * EmptyNode, and becomes a ChildrenNode when a child is written into it. Subclasses supply
 * getValue and getHash, building the hash on getPriorityHash.
 */
package com.firebase.client.snapshot;

import com.firebase.client.core.Path;

/**
 * Base of the value nodes: a leaf has a priority and no children.
 */
public abstract class LeafNode implements Node {

	protected NodePriority priority;

	public LeafNode(NodePriority priority) {
		this.priority = priority;
	}

	@Override
	public boolean isLeafNode() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public NodePriority getPriority() {
		return this.priority;
	}

	@Override
	public Node getImmediateChild(String name) {
		return EmptyNode.Empty();
	}

	@Override
	public Node getChild(Path path) {
		// Only the empty path reaches the leaf itself; any deeper path finds nothing.
		return path.isEmpty() ? this : EmptyNode.Empty();
	}

	@Override
	public Node updateImmediateChild(String name, Node node) {
		// Deleting a child the leaf never had leaves it unchanged.
		if (node.isEmpty()) {
			return this;
		}
		// A child replaces the value; the priority stays on the new node.
		return EmptyNode.Empty().updateImmediateChild(name, node).updatePriority(this.priority);
	}

	@Override
	public Node updateChild(Path path, Node node) {
		String front = path.getFront();
		if (front == null) {
			return node;
		}
		// updateChild(/a/b, n) builds {b: n} from EmptyNode and then puts it under a, so the leaf
		// turns into {a: {b: n}} and keeps its priority.
		return updateImmediateChild(front, EmptyNode.Empty().updateChild(path.popFront(), node));
	}

	@Override
	public String getPredecessorChildName(String childName, Node childNode) {
		return null;
	}

	protected String getPriorityHash() {
		// Only a non-null priority adds a prefix, so two leaves that differ only in priority hash
		// differently.
		return this.priority.isNull() ? "" : "priority:" + this.priority.getHash() + ":";
	}
}
