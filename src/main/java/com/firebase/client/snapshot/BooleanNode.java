/*
 * An immutable boolean leaf with a priority; changing the priority yields a new node.
 */
package com.firebase.client.snapshot;

import com.firebase.client.utilities.Utilities;

public class BooleanNode extends LeafNode {

	private Boolean value;

	public BooleanNode(Boolean value, NodePriority priority) {
		super(priority);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return this.value;
	}

	@Override
	public String getHash() {
		// The priority hash comes first, so a priority change alters the hash, and the type tag
		// keeps a boolean apart from other leaf kinds with the same text.
		return Utilities.sha1HexDigest(this.getPriorityHash() + "boolean:" + this.value);
	}

	@Override
	public BooleanNode updatePriority(NodePriority priority) {
		return new BooleanNode(this.value, priority);
	}
}
