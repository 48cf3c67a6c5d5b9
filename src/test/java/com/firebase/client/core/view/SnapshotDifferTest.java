/*
 * Checks `SnapshotDiffer.diff` between two roots, with a change path and a mask marking `/items`
 * as a place to report. Each `onDiff` call is recorded as the path, its change list and the new
 * value there. Equal data with a different insertion order reports no changes; a priority change
 * is a move followed by a change; at an ancestor of the change path only the child on that path is
 * compared.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Path;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.snapshot.StringPriority;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class SnapshotDifferTest {

    /**
     * Puts the pairs as leaf children under `/items` of an otherwise empty root; arguments come as
     * name, value.
     */
    private static Node root(String... namesAndValues) {
        Map<String, Object> items = new HashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            items.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return EmptyNode.Empty().updateChild(new Path("/items"), NodeUtilities.NodeFromJSON(items));
    }

    // Diffs with the mask set at /items, and gives "path: changes" for each onDiff.
    private static List<String> diff(Node oldRoot, Node newRoot, String changePath) {
        Tree<Boolean> mask = new Tree<Boolean>();
        // Only the `/items` subtree carries a value, so that is the one path expected in the
        // results.
        mask.subTree(new Path("/items")).setValue(true);
        final List<String> diffs = new ArrayList<String>();
        SnapshotDiffer.diff(oldRoot, newRoot, new Path(changePath), mask, new SnapshotDiffer.DiffListener() {
            @Override
            public void onDiff(Path path, Node newSnapshot, List<Change> changes) {
                diffs.add(path + ": " + changes + " " + newSnapshot.getValue());
            }
        });
        return diffs;
    }

    @Test
    public void echoOfEqualDataChangesNothing() {
        // Same children in another insertion order: `onDiff` still runs once, with an empty change
        // list.
        assertEquals("[/items: [] {a=A, b=B}]", diff(root("a", "A", "b", "B"), root("b", "B", "a", "A"), "/items").toString());
    }

    @Test
    public void priorityChangeIsAMove() {
        Node oldRoot = root("a", "A", "b", "B");
        // With priority "z", a sorts after b, which has no priority, so it is reported as moved
        // and changed, and the value lists b first.
        Node newRoot = oldRoot.updateChild(new Path("/items/a"), oldRoot.getChild(new Path("/items/a")).updatePriority(new StringPriority("z")));
        assertEquals("[/items: [Change: CHILD_MOVED a, Change: CHILD_CHANGED a] {b=B, a=A}]", diff(oldRoot, newRoot, "/items").toString());
    }

    @Test
    public void atAnAncestorOnlyTheChildTowardTheChangeIsCompared() {
        Node newRoot = EmptyNode.Empty().updateChild(new Path("/items/a"), NodeUtilities.NodeFromJSON("A2"));
        // `newRoot` has no b, yet b is not removed and still shows in the value: only a, toward
        // the change, is compared.
        assertEquals("[/items: [Change: CHILD_CHANGED a] {a=A2, b=B}]", diff(root("a", "A", "b", "B"), newRoot, "/items/a").toString());
        newRoot = EmptyNode.Empty().updateChild(new Path("/items/b/c"), NodeUtilities.NodeFromJSON("C"));
        // A change at `/items/b/c` is reported one level up, as b changed to `{c=C}`.
        assertEquals("[/items: [Change: CHILD_CHANGED b] {a=A, b={c=C}}]", diff(root("a", "A", "b", "B"), newRoot, "/items/b/c").toString());
    }
}
