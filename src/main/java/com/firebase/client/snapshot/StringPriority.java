/*
 * Priority backed by a string; isNull is always false. Two string priorities compare by
 * String.compareTo, and against any other priority type this one returns 1.
 */
package com.firebase.client.snapshot;

public class StringPriority implements NodePriority {

	private String value;

	public StringPriority(String value) {
		this.value = value;
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public Object getValue() {
		return this.value;
	}

	@Override
	public String getHash() {
		return "string:" + this.value;
	}

	@Override
	public int compareTo(NodePriority o) {
		if (o instanceof StringPriority) {
			return this.value.compareTo(((StringPriority) o).value);
		} else {
			return 1;
		}
	}

}
