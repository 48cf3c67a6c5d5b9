/*
 * Leaf node holding a string; getHash returns SHA-1 hex of the priority hash, a "string:" tag and
 * the value, and updatePriority returns a copy with the new priority.
 */
package com.firebase.client.snapshot;

import com.firebase.client.utilities.Utilities;

public class StringNode extends LeafNode {

	private String value;

	public StringNode(String value, NodePriority priority) {
		super(priority);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return this.value;
	}

	@Override
	public String getHash() {
		return Utilities.sha1HexDigest(this.getPriorityHash() + "string:"
				+ this.value);
	}

  @Override
  public StringNode updatePriority(NodePriority priority) {
    return new StringNode(this.value, priority);
  }
}
