/*
 * Checks which children a QueryView over `/items` keeps for start, end and limit bounds. It also
 * checks how a priority change that leaves the window becomes a removal plus the next child
 * entering. Children sort by priority string and then by name, so "a1".."e5" are in order a to e.
 */
package com.firebase.client.core.view;

import com.firebase.client.Query;
import com.firebase.client.core.Constants;
import com.firebase.client.core.Context;
import com.firebase.client.core.Path;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.snapshot.NullPriority;
import com.firebase.client.snapshot.StringPriority;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class QueryViewTest {

    private final Context ctx = new Context();

    // Children named by the letters, each with its priority: "b2" is b with priority "2".
    private static Node items(String... namesAndPriorities) {
        Map<String, Object> value = new HashMap<String, Object>();
        for (String item : namesAndPriorities) {
            Map<String, Object> child = new HashMap<String, Object>();
            // The upper-cased letter is the leaf value and the rest of the item string is its
            // priority, e.g. "b2" gives B with priority "2".
            child.put(".value", item.substring(0, 1).toUpperCase());
            child.put(".priority", item.substring(1));
            value.put(item.substring(0, 1), child);
        }
        return NodeUtilities.NodeFromJSON(value);
    }

    private QueryView view(QueryParams params, Node snapshot) {
        return new QueryView(new Query(null, new Path("/items"), params), snapshot, ctx);
    }

    private static String names(Node node) {
        StringBuilder names = new StringBuilder();
        // The iterator walks children in the node's sort order, so the string shows the view's
        // order.
        Iterator<Map.Entry<String, Node>> iter = ((ChildrenNode) node).getIterator();
        while (iter.hasNext()) {
            names.append(iter.next().getKey());
        }
        return names.toString();
    }

    @Test
    public void windowsFromEitherEnd() {
        Node all = items("a1", "b2", "c3", "d4", "e5");
        QueryParams none = QueryParams.DEFAULT_PARAMS;
        // Start "2" and end "4" keep b, c and d; `startAt("2", "c")` begins after (2,b), since
        // (2,c) sorts before c's own (3,c), giving cde.
        assertEquals("bcd", names(view(none.startAt(new StringPriority("2")).endAt(new StringPriority("4")), all).getSnapshotNode()));
        assertEquals("cde", names(view(none.startAt(new StringPriority("2"), "c"), all).getSnapshotNode()));
        // With a start bound the limit counts from the start (bc); with an end bound or none it
        // keeps the last ones (cd, de).
        assertEquals("bc", names(view(none.startAt(new StringPriority("2")).limit(2), all).getSnapshotNode()));
        assertEquals("cd", names(view(none.endAt(new StringPriority("4")).limit(2), all).getSnapshotNode()));
        assertEquals("de", names(view(none.limit(2), all).getSnapshotNode()));
        // A null priority start sorts before all, so the limit anchors at the front: ab.
        assertEquals("ab", names(view(none.startAt(NullPriority.Null()).limit(2), all).getSnapshotNode()));
    }

    @Test
    public void childMovedOutOfRangeIsRemovedAndTheNextEnters() {
        // Starts with window ab.
        QueryView first = view(QueryParams.DEFAULT_PARAMS.startAt(NullPriority.Null()).limit(2), items("a1", "b2", "c3", "d4"));
        Node moved = items("a1", "b9", "c3", "d4");
        Node b = moved.getImmediateChild("b");
        List<Change> changes = first.filterChanges(moved, new ArrayList<Change>(Arrays.asList(
                new Change(Constants.EventType.CHILD_MOVED, b, "b"), new Change(Constants.EventType.CHILD_CHANGED, b, "b"))));
        assertEquals("ac", names(first.getSnapshotNode()));
        assertEquals("[Change: CHILD_REMOVED b, Change: CHILD_ADDED c]", changes.toString());
        assertEquals("a", changes.get(1).getPrevName());
    }
}
