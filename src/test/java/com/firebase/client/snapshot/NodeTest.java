/*
 * Checks ChildrenNode ordering and emptying, and what leaf hashes depend on. Children with no
 * priority come first, ordered by name, then children with a priority ordered by priority and then
 * name. Removing every child leaves an empty node with a null value. The hash differs between a
 * string and a boolean and when a priority is added.
 */
package com.firebase.client.snapshot;

import com.firebase.client.core.Path;

import org.junit.Test;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NodeTest {

    private static Map<String, Object> withPriority(String value, String priority) {
        Map<String, Object> child = new HashMap<String, Object>();
        // A leaf with a priority is written as `.value` and `.priority` keys.
        child.put(".value", value);
        child.put(".priority", priority);
        return child;
    }

    @Test
    public void childrenSortByPriorityThenNameWithTheNullPriorityFirst() {
        Map<String, Object> value = new HashMap<String, Object>();
        value.put("x", withPriority("X", "b"));
        value.put("z", withPriority("Z", "a"));
        value.put("y", "Y");
        value.put("w", "W");
        value.put("v", withPriority("V", "b"));
        ChildrenNode node = (ChildrenNode) NodeUtilities.NodeFromJSON(value);
        StringBuilder order = new StringBuilder();
        Iterator<Map.Entry<String, Node>> iter = node.getIterator();
        while (iter.hasNext()) {
            order.append(iter.next().getKey());
        }
        // w and y have no priority and come first by name, then z (priority a), then v and x
        // (priority b, by name).
        assertEquals("wyzvx", order.toString());
        assertEquals("w", node.getFirstChildName());
        assertEquals("z", node.getPredecessorChildName("v", node.getImmediateChild("v")));
        // w is first, so it has no predecessor.
        assertNull(node.getPredecessorChildName("w", node.getImmediateChild("w")));

        Node empty = node;
        for (String name : new String[] {"v", "w", "x", "y", "z"}) {
            // Writing Empty at a child removes it; after all five the node is empty.
            empty = empty.updateChild(new Path(name), EmptyNode.Empty());
        }
        assertTrue(empty.isEmpty());
        assertNull(empty.getValue());
    }

    @Test
    public void hashesFollowValueTypeAndPriority() {
        Node text = NodeUtilities.NodeFromJSON("true");
        assertEquals(text.getHash(), NodeUtilities.NodeFromJSON("true").getHash());
        // The string "true" and the boolean `true` hash differently, so the hash depends on the
        // value type.
        assertFalse(text.getHash().equals(NodeUtilities.NodeFromJSON(true).getHash()));
        assertFalse(text.getHash().equals(text.updatePriority(new StringPriority("p")).getHash()));
    }
}
