package com.firebase.client.snapshot;

/**
 * The priority of a node that has none. It sorts before every string priority.
 */
public class NullPriority implements NodePriority {

	private static final NullPriority nullPriority = new NullPriority();

	public static NullPriority Null() {
		return nullPriority;
	}

	private NullPriority() {
	}

	@Override
	public boolean isNull() {
		return true;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public String getHash() {
		return "";
	}

	@Override
	public int compareTo(NodePriority o) {
		return o.isNull() ? 0 : -1;
	}
}
