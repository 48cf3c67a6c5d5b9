package com.firebase.client.core.view;

import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.core.Constants;
import com.firebase.client.core.Context;
import com.firebase.client.core.ListenerContainer;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * What one query at one location shows, and the listeners of that query. Events are posted to the
 * run loop, so a listener runs after the current work.
 */
public abstract class View {

    protected Query query;
    protected Node snapshotNode;
    protected boolean complete = false;
    private final Context ctx;
    private final List<ListenerContainer> callbacks = new ArrayList<ListenerContainer>();

    public View(Query query, Node snapshotNode, Context ctx) {
        this.query = query;
        this.snapshotNode = snapshotNode;
        this.ctx = ctx;
    }

    /**
     * Filters the changes into what this view shows and updates snapshotNode to match.
     */
    protected abstract List<Change> filterChanges(Node snapshotNode, List<Change> changes);

    public void processChanges(Node snapshotNode, List<Change> changes) {
        List<Change> filteredChanges = filterChanges(snapshotNode, changes);
        if (filteredChanges != null) {
            for (Change change : filteredChanges) {
                raiseEvent(change, this.callbacks);
            }
        }
    }

    private void raiseEvent(Change change, List<ListenerContainer> listeners) {
        for (ListenerContainer callback : listeners) {
            if (callback.respondsTo(change.getEventType())) {
                ctx.runOnRunLoop(callback.createEvent(change, query).getEventRunner());
            }
        }
    }

    /**
     * A CHILD_ADDED change for each child, in order, each with the name of the child before it.
     */
    protected List<Change> generateChangesForSnapshot(Node snapshotNode) {
        final List<Change> changes = new ArrayList<Change>();
        if (!snapshotNode.isLeafNode()) {
            ((ChildrenNode) snapshotNode).forEachChild(new ChildrenNode.ChildVisitor() {
                private String prevName = null;

                @Override
                public void visitChild(String name, Node child) {
                    changes.add(new Change(Constants.EventType.CHILD_ADDED, child, name, prevName));
                    prevName = name;
                }
            });
        }
        return changes;
    }

    /**
     * The new listener also hears the children that the view already holds, as added.
     */
    public void addCallback(ListenerContainer callback) {
        this.callbacks.add(callback);
        List<ListenerContainer> newListener = new ArrayList<ListenerContainer>();
        newListener.add(callback);
        for (Change change : generateChangesForSnapshot(this.snapshotNode)) {
            raiseEvent(change, newListener);
        }
    }

    /**
     * @param callback the listener to remove; null removes all
     */
    public void removeCallback(ListenerContainer callback) {
        Iterator<ListenerContainer> iter = this.callbacks.iterator();
        while (iter.hasNext()) {
            ListenerContainer current = iter.next();
            if (callback == null || current.equals(callback)) {
                iter.remove();
            }
        }
    }

    public boolean hasCallbacks() {
        return !this.callbacks.isEmpty();
    }

    public void raiseCancelEvents(FirebaseError error) {
        for (ListenerContainer callback : this.callbacks) {
            ctx.runOnRunLoop(callback.getCancelEventRunner(error));
        }
    }

    public void markComplete() {
        this.complete = true;
    }

    public boolean isComplete() {
        return this.complete;
    }

    public Query getQuery() {
        return this.query;
    }

    public QueryParams getParams() {
        return this.query.getParams();
    }

    public Node getSnapshotNode() {
        return this.snapshotNode;
    }
}
