/*
 * A view that keeps only the children inside its query's bounds and limit. The constructor starts
 * from an empty node and replays the initial snapshot as a list of changes. filterChanges turns
 * each incoming change list into the changes this view should report, updating the cached snapshot
 * as it goes. It builds bound predicates from the query parameters, applies the changes, trims or
 * refills the window to the limit, then emits removals, adds, moves and changes with predecessor
 * names, plus a VALUE change when complete. getChildRelevance runs a diff through filterChanges to
 * classify children as staying, entering or leaving, then restores the cached snapshot.
 */
package com.firebase.client.core.view;

import com.firebase.client.Query;
import com.firebase.client.core.Constants;
import com.firebase.client.core.Context;
import com.firebase.client.core.Path;
import com.firebase.client.core.SnapshotHolder;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodePriority;
import com.firebase.client.utilities.tuple.NameAndPriority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryView extends View {

    /**
     * getChildRelevance assigns IN_VIEW, ENTERING_VIEW and LEAVING_VIEW to child names.
     */
    public static enum ViewState {
        ENTERING_VIEW,
        LEAVING_VIEW,
        IN_VIEW,
        OUT_OF_VIEW
    }

    /**
     * A predicate on a child's name and priority; a child is inside the view only if every
     * constraint in the list holds.
     */
    private static interface Constraint {
        public boolean meetsConstraint(String name, NodePriority priority);
    }

    /**
     * The parent gets an empty node so the initial data reaches the cache through the same change
     * processing as later updates.
     */
    public QueryView(Query query, Node snapshotNode, Context ctx) {
        super(query, EmptyNode.Empty(), ctx);
        List<Change> changes = generateChangesForSnapshot(snapshotNode);
        processChanges(snapshotNode, changes);
    }

    /**
     * Every child currently cached starts as IN_VIEW and is reclassified after a trial filtering
     * of the update.
     */
    public Map<String, ViewState> getChildRelevance(final Path path, final Node newNode, final SnapshotHolder mergedData) {
        final Map<String, ViewState> childRelevance = new HashMap<String, ViewState>();
        if (!snapshotNode.isLeafNode()) {
            ((ChildrenNode) this.snapshotNode).forEachChild(new ChildrenNode.ChildVisitor() {
                @Override
                public void visitChild(String childName, Node childSnapshot) {
                    childRelevance.put(childName, ViewState.IN_VIEW);
                }
            });
        }

        // filterChanges below overwrites this.snapshotNode, so the current cache is saved here and
        // put back before returning.
        final Node snapshotCopy = this.snapshotNode;

        final Node queryRoot = mergedData.getRootNode();
        // Only the query's path is marked in the mask, limiting which differences the differ
        // reports.
        Tree<Boolean> diffMask = new Tree<Boolean>();
        Path queryPath = query.getPath();
        Tree<Boolean> querySubTree = diffMask.subTree(queryPath);
        querySubTree.setValue(true);

        // Places newNode at its absolute path inside an empty tree, so it lines up with the merged
        // root it is diffed against.
        Node newSnap = EmptyNode.Empty().updateChild(path, newNode);

        SnapshotDiffer.diff(queryRoot, newSnap, path, diffMask, new SnapshotDiffer.DiffListener() {
            @Override
            public void onDiff(Path path, Node mergedDataChild, List<Change> diffChanges) {
                if (diffChanges == null) {
                    return;
                }

                // Only the diff at the query's own path is filtered; differences reported at other
                // paths are dropped.
                if (path.equals(query.getPath())) {
                    QueryView.this.filterChanges(mergedDataChild, diffChanges);
                }
            }
        });


        // Children present in the trial result but not in the earlier cache are newly entering.
        if (!snapshotNode.isLeafNode()) {
            ((ChildrenNode) snapshotNode).forEachChild(new ChildrenNode.ChildVisitor() {
                @Override
                public void visitChild(String childName, Node childSnapshot) {
                    if (!childRelevance.containsKey(childName)) {
                        childRelevance.put(childName, ViewState.ENTERING_VIEW);
                    }
                }
            });

            // Children missing from the filtered snapshot are leaving the view
            Iterator<Map.Entry<String, ViewState>> iter = childRelevance.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ViewState> entry = iter.next();
                // A tracked child that the trial result no longer holds is leaving; entering
                // children are present and keep their state.
                if (snapshotNode.getImmediateChild(entry.getKey()).isEmpty()) {
                    entry.setValue(ViewState.LEAVING_VIEW);
                }
            }
        } else {
            // A leaf result has no children, so every previously cached child is marked as
            // leaving.
            Iterator<Map.Entry<String, ViewState>> iter = childRelevance.entrySet().iterator();
            while (iter.hasNext()) {
                iter.next().setValue(ViewState.LEAVING_VIEW);
            }

        }

        // Undoes the trial filtering so this call leaves the view's cache as it found it.
        this.snapshotNode = snapshotCopy;

        return childRelevance;
    }

    /**
     * Check whether the snapshotNode has the child with the given key
     *
     * @param name The key of the child to check
     * @return Whether the child with the given key exists
     */
    public boolean hasChild(String name) {
        return !snapshotNode.getImmediateChild(name).isEmpty();
    }

    @Override
    protected List<Change> filterChanges(Node snapshotNode, List<Change> changes) {
        // algorithm:
        // build the constraints from the query params and the limit
        // walk and process changes
        // walk the new snapshot, find entries that now fall in, add them to a new list of adds
        // trim the cache to the specified limit
        // process finally the new list of adds
        if (changes == null) {
            // A null change list passes through as null and leaves the cache untouched.
            return null;
        }
        List<Constraint> constraints = new ArrayList<Constraint>();
        // Inside this method the parameter snapshotNode is the full new data, while
        // this.snapshotNode is the filtered cache being updated.
        final QueryParams params = query.getParams();
        if (params.hasStartSet()) {
            // With a start name, a child must sort at or after the name-and-priority pair;
            // compareTo below 1 means the start is not greater than the child.
            if (params.getStartName() != null) {
                final NameAndPriority startPost = new NameAndPriority(
                        params.getStartName(),
                        params.getStartPriority()
                );
                constraints.add(new Constraint() {
                    @Override
                    public boolean meetsConstraint(String name, NodePriority priority) {
                        return startPost.compareTo(new NameAndPriority(name, priority)) < 1;
                    }
                });
            }
            // Added whether or not a name is set, so the child's priority must also be at least
            // the start priority.
            constraints.add(new Constraint() {
                @Override
                public boolean meetsConstraint(String name, NodePriority priority) {
                    return params.getStartPriority().compareTo(priority) < 1;
                }
            });
        }

        if (params.hasEndSet()) {
            if (params.getEndName() != null) {
                final NameAndPriority endPost = new NameAndPriority(
                        params.getEndName(),
                        params.getEndPriority()
                );
                constraints.add(new Constraint() {
                    @Override
                    public boolean meetsConstraint(String name, NodePriority priority) {
                        return endPost.compareTo(new NameAndPriority(name, priority)) > -1;
                    }
                });

            } else if (params.getEndPriority() != null) {
                constraints.add(new Constraint() {
                    @Override
                    public boolean meetsConstraint(String name, NodePriority priority) {
                        return params.getEndPriority().compareTo(priority) > -1;
                    }
                });
            }
        }

        String limitEndName = null;
        String limitStartName = null;
        // The limit is anchored at the start when one is set, walking forward, otherwise at the
        // end, walking backward. The last matching child found becomes an extra bound. Example:
        // limit 2, no start, new children a, b, c, d all matching; the reverse walk visits d then
        // c, so limitStartName is c and the added constraint admits only c and d.
        if (params.hasLimitSet()) {
            if (params.hasStartSet()) {
                limitEndName = getLimitName(snapshotNode, constraints, params.getLimit(), false);
                if (limitEndName != null) {
                    // The boundary child's priority is read from the new data, since the cache may
                    // not hold it yet.
                    NodePriority endPriority = snapshotNode.getImmediateChild(limitEndName).getPriority();
                    final NameAndPriority endPost = new NameAndPriority(limitEndName, endPriority);
                    constraints.add(new Constraint() {
                        @Override
                        public boolean meetsConstraint(String name, NodePriority priority) {
                            return endPost.compareTo(new NameAndPriority(name, priority)) > -1;
                        }
                    });
                }
            } else {
                limitStartName = getLimitName(snapshotNode, constraints, params.getLimit(), true);
                if (limitStartName != null) {
                    NodePriority startPriority = snapshotNode.getImmediateChild(limitStartName).getPriority();
                    final NameAndPriority startPost = new NameAndPriority(limitStartName, startPriority);
                    constraints.add(new Constraint() {
                        @Override
                        public boolean meetsConstraint(String name, NodePriority priority) {
                            return startPost.compareTo(new NameAndPriority(name, priority)) < 1;
                        }
                    });
                }
            }
        }

        // Changes are sorted into separate lists so removals are emitted first, then adds, moves
        // and changes.
        Iterator<Change> iter = changes.iterator();
        List<Change> addedChildren = new ArrayList<Change>();
        List<Change> filteredChanges = new ArrayList<Change>();
        List<Change> changedChildren = new ArrayList<Change>();
        List<Change> movedChildren = new ArrayList<Change>();
        while (iter.hasNext()) {
            Change change = iter.next();
            String childName = change.getChildName();
            Node childNode = change.getSnapshotNode();
            switch (change.getEventType()) {
                case CHILD_ADDED:
                    if (meetsConstraints(childNode, childName, constraints)) {
                        this.snapshotNode = this.snapshotNode.updateImmediateChild(childName, childNode);
                        addedChildren.add(change);
                    }
                    break;
                case CHILD_REMOVED:
                    // A removal is reported only for a child currently in the cache.
                    if (!this.snapshotNode.getImmediateChild(childName).isEmpty()) {
                        this.snapshotNode = this.snapshotNode.updateImmediateChild(childName, EmptyNode.Empty());
                        filteredChanges.add(change);
                    }
                    break;
                case CHILD_CHANGED:
                    // A change is applied only to a child already cached that still meets every
                    // constraint.
                    if (!this.snapshotNode.getImmediateChild(childName).isEmpty() && meetsConstraints(childNode, childName, constraints)) {
                        this.snapshotNode = this.snapshotNode.updateImmediateChild(childName, childNode);
                        changedChildren.add(change);
                    }
                    break;
                case CHILD_MOVED:
                    // A move covers four cases: kept visible becomes a move, leaving becomes a
                    // removal carrying the old cached node, entering becomes an add, and staying
                    // outside is ignored.
                    boolean wasVisible = !this.snapshotNode.getImmediateChild(childName).isEmpty();
                    boolean isNowVisible = meetsConstraints(childNode, childName, constraints);
                    if (wasVisible) {
                        if (isNowVisible) {
                            this.snapshotNode = this.snapshotNode.updateImmediateChild(childName, childNode);
                            movedChildren.add(change);
                        } else {
                            Change removed = new Change(Constants.EventType.CHILD_REMOVED, this.snapshotNode.getImmediateChild(childName), childName);
                            filteredChanges.add(removed);
                            this.snapshotNode = this.snapshotNode.updateImmediateChild(childName, EmptyNode.Empty());
                        }
                    } else {
                        if (isNowVisible) {
                            this.snapshotNode = this.snapshotNode.updateImmediateChild(childName, childNode);
                            addedChildren.add(change);
                        }
                    }
                    break;
            }
        }

        // Walk the filteredCache and remove stuff we don't need anymore and add the first child we care about at the end if necessary
        String startDeletingAt = (limitEndName != null) ? limitEndName : limitStartName;
        if (startDeletingAt != null) {
            // TODO: Make sure this can be safely cast
            ChildrenNode childrenNode = (ChildrenNode) this.snapshotNode;
            ChildrenNode newChildrenNode = (ChildrenNode) snapshotNode;

            // do we need to add a child? if so find the name of the next one
            boolean reverse = limitStartName != null;
            String startAddingAt;
            if (reverse) {
                // The cache's edge child in walk direction marks where refilling may begin; null
                // when the cache is empty, so adding starts at the first child visited.
                startAddingAt = childrenNode.getFirstChildName();
            } else {
                startAddingAt = childrenNode.getLastChildName();
            }
            final String rStartAddingAt = startAddingAt;

            // Adding turns on after the cache edge is passed and deleting after the limit boundary
            // is passed; the walk stops once both are on. Example, forward walk: cache a, b, c,
            // boundary b, edge c; b turns deleting on, c is removed and turns adding on, and d
            // ends the walk, leaving a and b.
            final WindowProgress progress = new WindowProgress();
            ChildrenNode.ShortCircuitingChildVisitor visitor = new ChildrenNode.ShortCircuitingChildVisitor() {
                @Override
                public boolean shouldContinue(String childName, Node childNode) {

                    // move the child over (maybe) and remove all but startDeletingAt
                    if (!progress.isAdding() && rStartAddingAt == null) {
                        progress.setAdding(true);
                    }

                    // check to see if we're done adding and deleting
                    if (progress.isAdding() && progress.isDeleting()) {
                        return false;
                    }

                    // check to see if we need to still remove or add anything
                    if (progress.isDeleting()) {
                        // Children past the boundary are dropped from the cache and reported as
                        // removals using their node from the new data.
                        filteredChanges.add(new Change(Constants.EventType.CHILD_REMOVED, childNode, childName));
                        QueryView.this.snapshotNode = QueryView.this.snapshotNode.updateImmediateChild(childName, EmptyNode.Empty());
                    } else if (progress.isAdding()) {
                        // Children past the cache edge but within the boundary are added to the
                        // cache and queued with the other adds.
                        addedChildren.add(new Change(Constants.EventType.CHILD_ADDED, childNode, childName));
                        QueryView.this.snapshotNode = QueryView.this.snapshotNode.updateImmediateChild(childName, childNode);
                    }

                    if (rStartAddingAt != null && rStartAddingAt.equals(childName)) {
                        progress.setAdding(true);
                    }

                    if (startDeletingAt.equals(childName)) {
                        progress.setDeleting(true);
                    }

                    return true;
                }
            };
            newChildrenNode.forEachChild(visitor, reverse);
        }

        // process the changes that added children
        iter = addedChildren.iterator();
        while (iter.hasNext()) {
            Change change = iter.next();
            // Predecessor names come from the final trimmed cache, so they reflect the window
            // after the limit is applied.
            String prevName = this.snapshotNode.getPredecessorChildName(change.getChildName(), change.getSnapshotNode());
            filteredChanges.add(new Change(Constants.EventType.CHILD_ADDED, change.getSnapshotNode(), change.getChildName(), prevName));
        }

        // process the changes that moved
        iter = movedChildren.iterator();
        while (iter.hasNext()) {
            Change change = iter.next();
            String prevName = this.snapshotNode.getPredecessorChildName(change.getChildName(), change.getSnapshotNode());
            filteredChanges.add(new Change(Constants.EventType.CHILD_MOVED, change.getSnapshotNode(), change.getChildName(), prevName));
        }

        // process the changes that changed
        iter = changedChildren.iterator();
        while (iter.hasNext()) {
            Change change = iter.next();
            String prevName = this.snapshotNode.getPredecessorChildName(change.getChildName(), change.getSnapshotNode());
            filteredChanges.add(new Change(Constants.EventType.CHILD_CHANGED, change.getSnapshotNode(), change.getChildName(), prevName));
        }

        // A VALUE change with the whole cache is appended last, only when the view is complete and
        // something changed.
        if (complete && filteredChanges.size() > 0) {
            filteredChanges.add(new Change(Constants.EventType.VALUE, this.snapshotNode));
        }

        return filteredChanges;
    }

    /**
     * An empty constraint list accepts every child.
     */
    private boolean meetsConstraints(Node node, String name, List<Constraint> constraints) {
        Iterator<Constraint> iter = constraints.iterator();
        NodePriority priority = node.getPriority();
        while (iter.hasNext()) {
            if (!iter.next().meetsConstraint(name, priority)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for a leaf or when no child matches. If fewer children match than the limit,
     * the last match is returned; with limit 0 the count goes negative and never hits zero, so the
     * walk covers every child.
     */
    private String getLimitName(Node node, final List<Constraint> constraints, int limit, boolean reverse) {
        if (node.isLeafNode()) {
            return null;
        }
        final LimitProgress progress = new LimitProgress(limit, null);
        ChildrenNode.ShortCircuitingChildVisitor visitor = new ChildrenNode.ShortCircuitingChildVisitor() {
            @Override
            public boolean shouldContinue(String key, Node value) {
                if (meetsConstraints(value, key, constraints)) {
                    progress.setLastChild(key);
                    // Returning false stops the walk as soon as the remaining count reaches zero.
                    return !progress.decrementLimit();
                } else {
                    return true;
                }
            }
        };
        // TODO: Make sure the cast is ok
        ((ChildrenNode) node).forEachChild(visitor, reverse);
        return progress.getLastChild();
    }

    /**
     * Holds the two flags the window walk sets from inside the visitor, since the anonymous class
     * cannot assign local variables.
     */
    private static class WindowProgress {
        private boolean adding = false;
        private boolean deleting = false;

        public boolean isAdding() {
            return adding;
        }

        public void setAdding(boolean adding) {
            this.adding = adding;
        }

        public boolean isDeleting() {
            return deleting;
        }

        public void setDeleting(boolean deleting) {
            this.deleting = deleting;
        }
    }

    private static class LimitProgress {
        // Remaining number of children within the limit
        private int limit;
        // Last child that is within the limit
        private String lastChild;

        private LimitProgress(int limit, String lastChild) {
            this.limit = limit;
            this.lastChild = lastChild;
        }

        /**
         * Decrement the limit
         *
         * @return whether the limit has now been reached
         */
        public boolean decrementLimit() {
            // Pre-decrement: with limit 1, the first matching child brings it to 0 and returns
            // true.
            return --this.limit == 0;
        }

        /**
         * Get the last child within the limit
         *
         * @return The name of the last child within the limit
         */
        public String getLastChild() {
            return this.lastChild;
        }

        /**
         * Set the name of the last child within the limit
         *
         * @param name The name of the last child within the limit
         */
        public void setLastChild(String name) {
            this.lastChild = name;
        }
    }
}
