/*
 * A view that shows every change unfiltered and only fills in, for each child change, the name of
 * the child that sorts before it in the new snapshot.
 */
package com.firebase.client.core.view;

import com.firebase.client.Query;
import com.firebase.client.core.Context;
import com.firebase.client.snapshot.Node;

import java.util.List;

/**
 * Shows the whole location, unfiltered.
 */
public class DefaultView extends View {

    public DefaultView(Query query, Node snapshotNode, Context ctx) {
        super(query, snapshotNode, ctx);
    }

    @Override
    protected List<Change> filterChanges(Node snapshotNode, List<Change> changes) {
        // Stored first, because addCallback replays this node to new listeners and getSnapshotNode
        // hands it out.
        this.snapshotNode = snapshotNode;
        if (changes != null) {
            for (Change change : changes) {
                if (change.getChildName() != null) {
                    // Changes without a child name get no predecessor.
                    change.setPrevName(snapshotNode.getPredecessorChildName(change.getChildName(), change.getSnapshotNode()));
                }
            }
        }
        return changes;
    }
}
