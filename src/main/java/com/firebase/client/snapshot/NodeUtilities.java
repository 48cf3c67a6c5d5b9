/*
 * Helpers for turning JSON-like values into nodes and for comparing children by priority and then
 * by name. NodeFromJSON recurses through maps and builds each level through updateImmediateChild,
 * so null values drop out and prioritized children yield sorted nodes.
 */
package com.firebase.client.snapshot;

import com.firebase.client.FirebaseException;
import com.firebase.client.utilities.tuple.NameAndPriority;

import java.util.Comparator;
import java.util.Map;

public class NodeUtilities {

    public static final Comparator<NameAndPriority> NameAndPriorityComparator = new Comparator<NameAndPriority>() {
        @Override
        public int compare(NameAndPriority a, NameAndPriority b) {
            // Delegates to the tuple's own compareTo.
            return a.compareTo(b);
        }
    };

    /**
     * Priority first (the null priority before every string priority), then name.
     */
    public static int nameAndPriorityCompare(String name1, NodePriority priority1, String name2, NodePriority priority2) {
        int priorityCompare = priority1.compareTo(priority2);
        // The name decides only on a priority tie; "a" with priority "2" sorts after "b" with
        // priority "1".
        return priorityCompare != 0 ? priorityCompare : name1.compareTo(name2);
    }

    public static NodePriority priorityFromObject(Object priority) {
        // A non-null priority is cast to String, so any other type fails with ClassCastException.
        return priority == null ? NullPriority.Null() : new StringPriority((String) priority);
    }

    /**
     * Turns a JSON value (String, Boolean, Map or null) into a node. A map's ".priority" entry is
     * the node's priority, and a ".value" entry makes it a leaf with that priority.
     */
    @SuppressWarnings("unchecked")
    public static Node NodeFromJSON(Object value) {
        if (value == null) {
            return EmptyNode.Empty();
        } else if (value instanceof String) {
            return new StringNode((String) value, NullPriority.Null());
        } else if (value instanceof Boolean) {
            return new BooleanNode((Boolean) value, NullPriority.Null());
        } else if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            NodePriority priority = priorityFromObject(map.get(".priority"));
            // A ".value" entry wins over the other keys: {".value": "A", ".priority": "1"} becomes
            // a leaf "A" with priority "1".
            if (map.containsKey(".value")) {
                return NodeFromJSON(map.get(".value")).updatePriority(priority);
            }
            Node node = EmptyNode.Empty();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Keys starting with a dot, ".priority" among them, never become children.
                if (!entry.getKey().startsWith(".")) {
                    // A null value becomes EmptyNode, which updateImmediateChild drops, so a map
                    // holding only nulls ends up as EmptyNode.
                    node = node.updateImmediateChild(entry.getKey(), NodeFromJSON(entry.getValue()));
                }
            }
            // On EmptyNode updatePriority does nothing, so an empty map loses its priority.
            return node.updatePriority(priority);
        } else {
            // Numbers, lists and any other types are refused.
            throw new FirebaseException("Unsupported value type: " + value.getClass().getName());
        }
    }
}
