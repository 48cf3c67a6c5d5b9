/*
 * Keeps a tree of QueryMap objects keyed by path, holding one QueryMap per location that has
 * listeners, and coordinates server listens, view completeness and event dispatch over that tree.
 * addEventCallback builds views and starts a listen only where neither this location nor an
 * ancestor already has an active default listen. Removal drops views and, when a listen stops,
 * starts listens below and returns their paths. raiseEventsForChange diffs the previous root
 * snapshot in oldDataNode against the current one and hands the changes to the views at each
 * affected path, while pruneUpdate trims an incoming update to what the listeners at or around its
 * path can see. When connection is null, no listen is sent and stop listeners do nothing.
 */
package com.firebase.client.core;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.DefaultView;
import com.firebase.client.core.view.QueryMap;
import com.firebase.client.core.view.QueryParams;
import com.firebase.client.core.view.QueryView;
import com.firebase.client.core.view.SnapshotDiffer;
import com.firebase.client.core.view.View;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.utilities.LogWrapper;
import com.firebase.client.utilities.tuple.NodeAndPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A view manager manages a set of views, and takes care of dispatching
 * callbacks.
 */
public class ViewManager {
    private LogWrapper logger;
    private Context ctx;
    /**
     * Tree keyed by path segments; a node's value is the QueryMap for that location, or null where
     * nothing listens, which removeQueries restores when a location's last query goes.
     */
    private Tree<QueryMap> viewsTree;
    private SnapshotHolder data;
    /**
     * Root snapshot as of the last raiseEventsForChange or updateOldData call; it is the baseline
     * that the next diff compares against.
     */
    private Node oldDataNode;
    /**
     * May be null; every direct use in this class is guarded by a null check, and the stop
     * listener that calls it is only built when it is non-null.
     */
    private PersistentConnection connection;

    ViewManager(PersistentConnection connection, SnapshotHolder data, Context ctx) {
        this.ctx = ctx;
        this.logger = ctx.getLogger("ViewManager");
        this.connection = connection;
        this.data = data;
        this.viewsTree = new Tree<QueryMap>();
        // Seeding with the current root means the first diff reports only changes made after
        // construction.
        this.oldDataNode = data.getRootNode();
    }

    public boolean hasListeners() {
        return !this.viewsTree.isEmpty();
    }

    /**
     * A query is keyed by its path plus its params: a first registration builds a view from the
     * cached node at the path, and later listeners with equal params share that view.
     */
    public void addEventCallback(Query query, ListenerContainer eventListener) {
        Path path = query.getPath();
        Tree<QueryMap> viewsNode = this.viewsTree.subTree(path);
        logger.debug("Adding " + eventListener.toString() + " callback for path: " + path);

        QueryMap queryMap = viewsNode.getValue();
        if (queryMap == null) {
            queryMap = new QueryMap(query.getPath());
            viewsNode.setValue(queryMap);
        }

        boolean alreadyRegistered = queryMap.contains(query.getParams());
        if (!alreadyRegistered) {
            Node snapNode = this.data.getNode(path);
            View view = createView(query, snapNode, ctx);
            // The view is put into the QueryMap and a listen is arranged before the callback is
            // attached.
            ensureListening(viewsNode, view);
            view.addCallback(eventListener);

            // covered holds when a visited node has a complete default view, whose data already
            // includes this location; the extra true argument is passed straight to
            // forEachAncestor.
            boolean covered = viewsNode.forEachAncestor(new Tree.TreeFilter<QueryMap>() {
                @Override
                public boolean filterTreeNode(Tree<QueryMap> tree) {
                    QueryMap ancestorQueryMap = tree.getValue();
                    if (ancestorQueryMap != null) {
                        View ancestorView = ancestorQueryMap.getDefaultView();
                        if (ancestorView != null && ancestorView.isComplete()) {
                            return true;
                        }
                    }
                    return false;
                }
            }, true);

            // Without a connection, startListening never marks anything complete, so non-empty
            // cached data at the path counts as complete; empty cached data leaves the view
            // incomplete.
            boolean complete = covered
                    || ((this.connection == null) && !this.data.getNode(path).isEmpty());

            if (complete) {
                view.markComplete();
            }
        } else {
            // Same params already registered: the existing view keeps its listen and completeness
            // and just gains a callback.
            View view = queryMap.getView(query.getParams());
            view.addCallback(eventListener);
        }
    }

    /**
     * A null listener passes null params, so doRemoveQueries considers every params at this path;
     * the result is null when there is no QueryMap here or removeQueries found nothing to restart.
     */
    public List<Path> removeEventCallback(Query query, final ListenerContainer listener) {
        List<Path> cancels = null;

        Path path = query.getPath();
        Tree<QueryMap> viewNode = this.viewsTree.subTree(path);

        QueryMap queryMap = viewNode.getValue();
        if (queryMap != null) {
            cancels = removeQueries(queryMap, (listener == null) ? null : query.getParams(),
                    listener);
        }

        return cancels;
    }

    /**
     * Resets the diff baseline so the next raiseEventsForChange compares against node.
     */
    void updateOldData(Node node) {
        this.oldDataNode = node;
    }

    /**
     * True when some node visited by forEachAncestor holds a QueryMap with an active default
     * query, whose listen already covers viewNode's location.
     */
    private boolean hasActiveAncestor(Tree<QueryMap> viewNode) {
        return viewNode.forEachAncestor(new Tree.TreeFilter<QueryMap>() {
            @Override
            public boolean filterTreeNode(Tree<QueryMap> tree) {
                QueryMap queryMap = tree.getValue();
                return queryMap != null && queryMap.hasActiveDefaultQuery();
            }
        });
    }

    /**
     * Requires viewNode to already hold a QueryMap, as addEventCallback ensures before calling.
     */
    private void ensureListening(Tree<QueryMap> viewNode, View view) {
        QueryMap queryMap = viewNode.getValue();
        // If neither this location nor an ancestor has an active default
        // listener, start listening ourselves.
        boolean startListening = !queryMap.hasActiveDefaultQuery() && !hasActiveAncestor(viewNode);

        // Params registered before this view had their own listen; a single new listen over the
        // old and new params replaces it, and only after that is the old set unlistened, so the
        // location keeps a listen throughout.
        Set<QueryParams> currentParams = null;
        if (startListening) {
            if (!queryMap.isEmpty()) {
                currentParams = new HashSet<QueryParams>(queryMap.getParamsSet());
            }

            queryMap.set(view.getParams(), view);
            QueryMap.StopListener listener = startListening(queryMap);
            queryMap.activate(listener);

            if (currentParams != null && connection != null) {
                connection.unlisten(view.getQuery().getPath().toString(), currentParams);
            }
        } else {
            queryMap.set(view.getParams(), view);
        }

        // An active default listen here covers every location below, so the QueryMaps found by
        // forEachDescendant are deactivated.
        if (queryMap.hasActiveDefaultQuery()) {
            viewNode.forEachDescendant(new Tree.TreeVisitor<QueryMap>() {
                @Override
                public void visitTree(Tree<QueryMap> tree) {
                    QueryMap queryMap = tree.getValue();
                    if (queryMap != null) {
                        queryMap.deactivate();
                    }
                }
            });
        }
    }

    /**
     * Path, a copy of the params and the default flag are captured now, so the completion callback
     * acts on the state at listen time, not on later changes to the QueryMap.
     */
    private QueryMap.StopListener startListening(final QueryMap queryMap) {
        if (this.connection != null) {
            final Path path = queryMap.getPath();
            final Set<QueryParams> params = new HashSet<QueryParams>(queryMap.getParamsSet());
            final Boolean isDefault = queryMap.hasDefaultQuery();
            class StopListener implements QueryMap.StopListener {
                /**
                 * Set by stopListening; a completion that arrives after a stop is then ignored
                 * instead of marking views complete.
                 */
                public Boolean stopped = false;

                @Override
                public void stopListening() {
                    assert (!params.isEmpty());
                    this.stopped = true;
                    connection.unlisten(queryMap.getPath().toString(), params);
                }
            }

            final StopListener stopListener = new StopListener();

            this.connection.listen(queryMap, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError error, Firebase ref) {
                    // If error != null, the listen was cancelled by the
                    // server.
                    if (error != null) {
                        logger.debug("Adding a listener failed for " + queryMap.getPath());
                        raiseCancelEvents(queryMap, error);
                    }
                    else if (!stopListener.stopped) {
                        if (isDefault) {
                            markQueriesComplete(path, true);
                        } else {
                            for (QueryParams p : params) {
                                View view = queryMap.getView(p);
                                if (view != null) {
                                    view.markComplete();
                                }
                            }
                        }
                    }
                }
            });
            return stopListener;
        } else {
            // With no connection there is nothing to unlisten, and no completion will arrive to
            // mark views complete.
            return new QueryMap.StopListener() {
                @Override
                public void stopListening() {
                }
            };
        }
    }

    /**
     * Each view is told of the error first, then every query at the location is removed; the paths
     * removeQueries returns are dropped here.
     */
    private void raiseCancelEvents(QueryMap queryMap, FirebaseError error) {
        for (View queryView : queryMap.getViews()) {
            queryView.raiseCancelEvents(error);
        }
        removeQueries(queryMap);
    }

    private List<Path> removeQueries(QueryMap queryMap) {
        return removeQueries(queryMap, null, null);
    }

    /**
     * Null params and listener match every query at the location; the result lists the paths
     * collectListeners produced, or null when no restart applies.
     */
    private List<Path> removeQueries(QueryMap queryMap, QueryParams params, ListenerContainer listener) {
        List<Path> newListenerPaths;
        Path path = queryMap.getPath();
        Tree<QueryMap> viewsNode = this.viewsTree.subTree(path);
        List<QueryParams> foundQueryParams = doRemoveQueries(queryMap, params, listener);
        // Clearing an emptied location keeps the tree free of empty QueryMaps, which hasListeners
        // and the ancestor checks rely on.
        if (queryMap.isEmpty()) {
            viewsNode.setValue(null);
        }

        // Listening only needs to change when a query actually went away and no active ancestor
        // default listen covers this location.
        if (foundQueryParams.size() > 0 && !hasActiveAncestor(viewsNode)) {
            // Look for an ancestor query view that still covers this child
            boolean ancestorHasChild = false;
            // Walks upward, asking every query view at each ancestor whether it holds the child
            // segment that leads toward this location.
            Tree<QueryMap> child = viewsNode;
            Tree<QueryMap> parent = viewsNode.getParent();
            while (!ancestorHasChild && parent != null) {
                QueryMap parentQueryMap = parent.getValue();
                if (parentQueryMap != null) {
                    String pathSegment = child.getName();
                    for (View view : parentQueryMap.getViews()) {
                        if (ancestorHasChild) {
                            break;
                        }
                        QueryView queryView = (QueryView) view;
                        ancestorHasChild = queryView.hasChild(pathSegment);
                    }
                }
                child = parent;
                parent = parent.getParent();
            }

            newListenerPaths = null;
            // With no active default query left here, this location's listen must end;
            // collectListeners starts listens on inactive QueryMaps at and below here before the
            // old listen is stopped.
            if (!queryMap.hasActiveDefaultQuery()) {
                QueryMap.StopListener stopListener = queryMap.removeStopListener();
                newListenerPaths = collectListeners(viewsNode);
                if (stopListener != null) {
                    stopListener.stopListening();
                }
            }

            // An ancestor view that still holds this child keeps receiving its data, so no paths
            // are reported.
            if (ancestorHasChild) {
                newListenerPaths = null;
            }
        } else {
            newListenerPaths = null;
        }

        return newListenerPaths;
    }

    /**
     * Recursively starts listens on inactive QueryMaps and returns the paths that now carry data.
     * A default query stops the descent, since its listen covers everything below it. Otherwise
     * each distinct child name in the views' snapshots adds one path, then child tree nodes add
     * theirs; for example, two views at /a both holding x, and one holding y, give /a/x and /a/y
     * once each.
     */
    private List<Path> collectListeners(Tree<QueryMap> viewsNode) {
        final List<Path> newListenerPaths = new ArrayList<Path>();

        QueryMap queryMap = viewsNode.getValue();
        if (queryMap != null && !queryMap.isActive()) {
            QueryMap.StopListener stopListener = startListening(queryMap);
            queryMap.activate(stopListener);
        }

        if (queryMap != null && queryMap.hasDefaultQuery()) {
            newListenerPaths.add(queryMap.getPath());
        } else {
            if (queryMap != null) {
                Set<String> childSet = new HashSet<String>();
                for (View view : queryMap.getViews()) {
                    // The cast relies on each view's snapshot node being a ChildrenNode.
                    ChildrenNode childrenNode = (ChildrenNode) view.getSnapshotNode();
                    Iterator<Map.Entry<String, Node>> childIter = childrenNode.getIterator();
                    while (childIter.hasNext()) {
                        Map.Entry<String, Node> entry = childIter.next();
                        String childName = entry.getKey();
                        if (!childSet.contains(childName)) {
                            childSet.add(childName);
                            newListenerPaths.add(queryMap.getPath().child(childName));
                        }
                    }
                }
            }

            viewsNode.forEachChild(new Tree.TreeVisitor<QueryMap>() {
                @Override
                public void visitTree(Tree<QueryMap> tree) {
                    newListenerPaths.addAll(collectListeners(tree));
                }
            });
        }

        return newListenerPaths;
    }

    /**
     * A params entry leaves the set only when its view has no callbacks left after removing
     * eventListener; a view that still has callbacks stays and is not reported, so the result may
     * be empty.
     */
    private List<QueryParams> doRemoveQueries(QueryMap queryMap, QueryParams params,
                                              final ListenerContainer eventListener) {
        List<QueryParams> removed = new ArrayList<QueryParams>();
        // Removal goes through the iterator so the params set can shrink during the loop.
        Iterator<QueryParams> iter = queryMap.getParamsSet().iterator();
        while (iter.hasNext()) {
            QueryParams queryParams = iter.next();
            if (params == null || queryParams.equals(params)) {
                View view = queryMap.getView(queryParams);
                view.removeCallback(eventListener);
                if (!view.hasCallbacks()) {
                    iter.remove();
                    removed.add(queryParams);
                    // Set entries are unique, so at most one entry can equal params.
                    if (params != null) {
                        // Break early if we only want to find a single match
                        break;
                    }
                }
            }
        }
        return removed;
    }

    /**
     * Default params give a DefaultView, any other params a QueryView; removeQueries and
     * getChildRelevance cast views at non-default locations to QueryView.
     */
    private View createView(Query query, Node snapNode, Context ctx) {
        if (query.getParams().isDefault()) {
            return new DefaultView(query, snapNode, ctx);
        } else {
            return new QueryView(query, snapNode, ctx);
        }
    }

    public void raiseEventsForChange(final Path changePath,
                                     final List<Path> completePaths) {
        logger.debug("Raising events for " + changePath.toString());
        // The baseline moves to the new root before diffing, so the next call compares against
        // this state.
        Node oldNode = this.oldDataNode;
        Node newNode = this.data.getRootNode();
        this.oldDataNode = newNode;

        SnapshotDiffer.diff(oldNode, newNode, changePath, this.viewsTree,
            new SnapshotDiffer.DiffListener() {
                @Override
                public void onDiff(Path path, Node newSnapshot, List<Change> changes) {
                    // First raise change events
                    logger.debug("Doing onDiff with changes: " + (changes == null ? "null changes" : changes.toString()));
                    // For diffed paths that changePath contains and that some completePaths entry
                    // contains, the queries below the path are marked complete before processing
                    // and the path itself afterwards, following the comment's rule that an event
                    // at an incomplete location is not raised.
                    if (changePath.contains(path)) {
                        Boolean markComplete = false;
                        // Mark all previously complete nodes complete,
                        // otherwise event isn't raised.
                        for (int i = 0; i < completePaths.size(); i++) {
                            Path completePath = completePaths.get(i);
                            if (completePath.contains(path)) {
                                markComplete = true;
                                break;
                            }
                        }
                        if (markComplete) {
                            markQueriesComplete(path, false);
                        }
                        processChanges(path, newSnapshot, changes);
                        if (markComplete) {
                            markQueriesComplete(path, true);
                        }
                    } else {
                        processChanges(path, newSnapshot, changes);
                    }
                }
            });

        // After the diff, every query at and below changePath counts as complete.
        markQueriesComplete(changePath, true);
    }

    /**
     * Returns node-and-path pairs to fire: entries from the ancestor walk first, then entries for
     * listeners at or below path.
     */
    public List<NodeAndPath> pruneUpdate(Path path,
                                                 Node node,
                                                 SnapshotHolder snapshots) {
        List<NodeAndPath> snapshotsToFire = getAncestorUpdate(path, node, snapshots);
        // A single ancestor entry that carries the new data covers every listener at or below
        // path, as does an empty update. A child leaving an ancestor's view goes on to them.
        if (snapshotsToFire.size() == 1) {
            NodeAndPath nnp = snapshotsToFire.get(0);
            if (!nnp.getNode().isEmpty() || node.isEmpty()) {
                return snapshotsToFire;
            }
        }

        // The listener or listeners nearest to path decide how node is split.
        Tree<QueryMap> updateRoot = this.viewsTree.subTree(path);
        QueryMap queryMap = updateRoot.getValue();
        if (queryMap != null) {
            if (queryMap.hasDefaultQuery()) {
                // We are at the closest default listener
                snapshotsToFire.add(new NodeAndPath(node, path));
            } else {
                snapshotsToFire.addAll(pruneNonDefaultQuery(queryMap, updateRoot, node, snapshots));
            }
        } else {
            snapshotsToFire.addAll(pruneObjectToListeners(node, updateRoot, snapshots));
        }

        return snapshotsToFire;
    }

    /**
     * Walks up from the parent of path, with previousTree tracking the segment just below each
     * ancestor. A default query above, or an ancestor view where that segment is in view or
     * entering, takes the whole update at path in a single entry. A leaving segment adds an empty
     * entry at path and the walk goes on, so several such entries can build up.
     */
    private List<NodeAndPath> getAncestorUpdate(Path path,
                                                        final Node newNode,
                                                        final SnapshotHolder mergedData) {
        Tree<QueryMap> previousTree = this.viewsTree.subTree(path);
        Tree<QueryMap> subTree = previousTree.getParent();
        ArrayList<NodeAndPath> prunedUpdates = new ArrayList<NodeAndPath>();

        while (subTree != null) {
            QueryMap queryMap = subTree.getValue();
            if (queryMap != null) {
                if (queryMap.hasDefaultQuery()) {
                    List<NodeAndPath> update = new ArrayList<NodeAndPath>();
                    update.add(new NodeAndPath(newNode, path));
                    return update;
                } else {
                    Map<String, QueryView.ViewState> childRelevance =
                            getChildRelevance(path, queryMap, newNode, mergedData);
                    String pathSegment = previousTree.getName();
                    if (childRelevance.containsKey(pathSegment)) {
                        QueryView.ViewState viewState = childRelevance.get(pathSegment);
                        if (viewState == QueryView.ViewState.IN_VIEW ||
                                viewState == QueryView.ViewState.ENTERING_VIEW) {
                            List<NodeAndPath> update = new ArrayList<NodeAndPath>();
                            update.add(new NodeAndPath(newNode, path));
                            return update;
                        } else if (viewState == QueryView.ViewState.LEAVING_VIEW) {
                            prunedUpdates.add(new NodeAndPath(EmptyNode.Empty(), path));
                        }
                    }
                }
            }
            previousTree = subTree;
            subTree = subTree.getParent();
        }

        return prunedUpdates;
    }

    /**
     * Descends the views tree from viewsNode, splitting newNode by child name, until it reaches
     * locations that hold a QueryMap; a leaf newNode gives every child an empty node.
     */
    private List<NodeAndPath> pruneObjectToListeners(
            final Node newNode,
            final Tree<QueryMap> viewsNode,
            final SnapshotHolder snapshots) {
        QueryMap queryMap = viewsNode.getValue();
        if (queryMap != null) {
            if (queryMap.hasDefaultQuery()) {
                // We are at the closest default listener
                return Arrays.asList(
                        new NodeAndPath(
                                newNode,
                                viewsNode.getPath()
                        )
                );
            } else {
                return pruneNonDefaultQuery(queryMap, viewsNode, newNode, snapshots);
            }
        } else {
            final List<NodeAndPath> childListeners = new ArrayList<NodeAndPath>();
            viewsNode.forEachChild(new Tree.TreeVisitor<QueryMap>() {
                @Override
                public void visitTree(Tree<QueryMap> tree) {
                    Node childNode;
                    if (newNode.isLeafNode()) {
                        childNode = EmptyNode.Empty();
                    } else {
                        childNode = newNode.getImmediateChild(tree.getName());
                    }
                    childListeners.addAll(pruneObjectToListeners(childNode, tree, snapshots));
                }
            });
            return childListeners;
        }
    }

    /**
     * Builds one node holding only the in-view and entering children; a leaving child also gets an
     * explicit empty entry at its path, and leaving and out-of-view children are passed on to
     * listeners below. For example, x in view and y leaving give the node {x} at path, empty at
     * path/y, then any entries for listeners under y.
     */
    private List<NodeAndPath> pruneNonDefaultQuery(QueryMap queryMap, Tree<QueryMap> viewNode, Node newNode, SnapshotHolder snapshots) {
        Path path = queryMap.getPath();
        Map<String, QueryView.ViewState> childRelevance = getChildRelevance(path, queryMap, newNode, snapshots);
        Node constructed = EmptyNode.Empty();
        Iterator<Map.Entry<String, QueryView.ViewState>> iter = childRelevance.entrySet().iterator();
        List<NodeAndPath> childListeners = new ArrayList<NodeAndPath>();
        while (iter.hasNext()) {
            Map.Entry<String, QueryView.ViewState> entry = iter.next();
            String childName = entry.getKey();
            QueryView.ViewState viewState = entry.getValue();
            Path childPath = new Path(childName);
            if (viewState == QueryView.ViewState.IN_VIEW ||
                    viewState == QueryView.ViewState.ENTERING_VIEW) {
                constructed = constructed.updateChild(childPath, newNode.getImmediateChild(childName));
            } else if (viewState == QueryView.ViewState.LEAVING_VIEW) {
                childListeners.add(new NodeAndPath(EmptyNode.Empty(), path.child(childName)));
                childListeners.addAll(pruneObjectToListeners(newNode.getChild(childPath), viewNode.subTree(childPath), snapshots));
            } else {
                childListeners.addAll(pruneObjectToListeners(newNode.getChild(childPath), viewNode.subTree(childPath), snapshots));
            }
        }
        // The constructed entry goes first, ahead of the entries for locations below it.
        childListeners.add(0, new NodeAndPath(constructed, path));
        return childListeners;
    }

    /**
     * Merges the relevance reported by every view at the location: IN_VIEW from any view wins,
     * equal states stay, and differing non-IN states become IN_VIEW, so LEAVING_VIEW from one view
     * and ENTERING_VIEW from another give IN_VIEW.
     */
    private Map<String, QueryView.ViewState> getChildRelevance(Path path, QueryMap queryMap, Node newNode, SnapshotHolder mergedData) {
        Map<String, QueryView.ViewState> childRelevance = new HashMap<String, QueryView.ViewState>();
        for (View view : queryMap.getViews()) {
            QueryView queryView = (QueryView) view;
            Map<String, QueryView.ViewState> relevance = queryView.getChildRelevance(path, newNode, mergedData);
            Iterator<Map.Entry<String, QueryView.ViewState>> childIter = relevance.entrySet().iterator();
            while (childIter.hasNext()) {
                Map.Entry<String, QueryView.ViewState> entry = childIter.next();
                String childName = entry.getKey();
                QueryView.ViewState viewState = entry.getValue();
                if (viewState == QueryView.ViewState.IN_VIEW) {
                    childRelevance.put(childName, QueryView.ViewState.IN_VIEW);
                } else {
                    if (!childRelevance.containsKey(childName)) {
                        childRelevance.put(childName, viewState);
                    } else {
                        QueryView.ViewState oldViewState = childRelevance.get(childName);
                        if (oldViewState == viewState) {
                            // Do nothing
                        } else {
                            childRelevance.put(childName, QueryView.ViewState.IN_VIEW);
                        }
                    }
                }
            }
        }

        // Children of newNode that no view mentioned become OUT_OF_VIEW; a leaf newNode adds none,
        // leaving only the views' entries.
        if (!newNode.isLeafNode()) {
            ((ChildrenNode) newNode).forEachChild(new ChildrenNode.ChildVisitor() {
                @Override
                public void visitChild(String name, Node child) {
                    if (!childRelevance.containsKey(name)) {
                        childRelevance.put(name, QueryView.ViewState.OUT_OF_VIEW);
                    }
                }
            });
        }

        return childRelevance;
    }

    /**
     * Marks each non-null QueryMap visited under path complete; includeSelf decides whether path's
     * own QueryMap is included.
     */
    private void markQueriesComplete(Path path, boolean includeSelf) {
        logger.debug("Marking queries complete for "
                + path.toString());
        Tree<QueryMap> viewsNode = this.viewsTree.subTree(path);
        viewsNode.forEachDescendant(new Tree.TreeVisitor<QueryMap>() {
            @Override
            public void visitTree(Tree<QueryMap> tree) {
                QueryMap queryMap = tree.getValue();
                logger.debug("Marking queryMap complete:" + queryMap);
                if (queryMap != null) {
                    queryMap.markComplete();
                }
            }
        }, includeSelf, true);
    }

    /**
     * Only the QueryMap exactly at changePath receives the changes; each of its views gets the
     * same snapshot and change list, and a path with no QueryMap does nothing.
     */
    private void processChanges(Path changePath,
                                Node newSnapshot,
                                List<Change> changes) {
        Tree<QueryMap> viewsNode = this.viewsTree.subTree(changePath);

        QueryMap queryMap = viewsNode.getValue();
        if (queryMap == null) {
            return;
        }

        for (View view : queryMap.getViews()) {
            view.processChanges(newSnapshot, changes);
        }
    }
}
