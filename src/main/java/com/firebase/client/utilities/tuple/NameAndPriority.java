/*
 * Pairs a child name with its priority to key sorted child maps; compareTo hands both fields of
 * each side to NodeUtilities.nameAndPriorityCompare, and getName lets callers recover the name.
 */
package com.firebase.client.utilities.tuple;

import com.firebase.client.snapshot.NodePriority;
import com.firebase.client.snapshot.NodeUtilities;

public class NameAndPriority implements Comparable<NameAndPriority> {

    private String name;
    private NodePriority priority;

    public NameAndPriority(String name, NodePriority priority) {
        this.name = name;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public NodePriority getPriority() {
        return priority;
    }

    @Override
    public int compareTo(NameAndPriority o) {
        return NodeUtilities.nameAndPriorityCompare(this.name, this.priority, o.name, o.priority);
    }
}
