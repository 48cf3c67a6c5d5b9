/*
 * Keeps server data as last received and merged data that layers local pending writes over it;
 * visible data is only created and exposed here. set and markPaths tag paths in the pendingPuts
 * tree with increasing ids. updateServerData and forget then call mergeServerAndPendingData, which
 * refreshes merged data only where no pending tag covers the path. setCompleted and
 * clearPutIfMatching remove a tag once the write with that id finishes, so later server data shows
 * through again.
 */
package com.firebase.client.core;

import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.utilities.tuple.NodeAndPath;
import com.firebase.client.utilities.tuple.PathAndId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class FirebaseData {
    private SnapshotHolder serverData;
    private SnapshotHolder mergedData;
    private SnapshotHolder visibleData;
    private Tree<Long> pendingPuts;

    /**
     * Recursive merge in three cases. An empty pending tree means the server node wins, and a
     * tagged tree means the local pending node wins outright. Otherwise a holder is seeded with
     * the server node and each pending child branch is merged into it. Example: server {a:1,b:2},
     * pending {a:9} with only a tagged, gives {a:9,b:2}.
     */
    private static Node mergeSnapshotNodes(final Node serverNode, final Node pendingNode, Tree<Long> pendingPut) {
        if (pendingPut.isEmpty()) {
            return serverNode;
        } else if (pendingPut.getValue() != null) {
            return pendingNode;
        } else {
            final SnapshotHolder serverData = new SnapshotHolder();
            final Path root = new Path("");
            serverData.update(root, serverNode);
            pendingPut.forEachChild(new Tree.TreeVisitor<Long>() {
                @Override
                public void visitTree(Tree<Long> tree) {
                    final String childName = tree.getName();
                    final Node serverChild = serverNode.getImmediateChild(childName);
                    final Node pendingChild = pendingNode.getImmediateChild(childName);
                    final Node mergedChild = mergeSnapshotNodes(serverChild, pendingChild, tree);
                    serverData.update(new Path(childName), mergedChild);
                }
            });
            return serverData.getNode(root);
        }
    }

    /**
     * Counter shared by set and markPaths; nextSetId returns the current value and then increments
     * it, starting at 0.
     */
    private long currentSetId = 0;

    FirebaseData() {
        this.serverData = new SnapshotHolder();
        this.mergedData = new SnapshotHolder();
        this.visibleData = new SnapshotHolder();
        this.pendingPuts = new Tree<Long>();
    }

    public SnapshotHolder getVisibleData() {
        return this.visibleData;
    }

    public SnapshotHolder getServerData() {
        return this.serverData;
    }

    public SnapshotHolder getMergedData() {
        return this.mergedData;
    }

    public boolean updateServerData(Path path, Node serverNode) {
        this.serverData.update(path, serverNode);
        return mergeServerAndPendingData(path);
    }

    List<PathAndId> set(List<NodeAndPath> toSave) {
        List<PathAndId> setIds = new ArrayList<PathAndId>(toSave.size());
        Iterator<NodeAndPath> iter = toSave.iterator();
        while (iter.hasNext()) {
            NodeAndPath update = iter.next();
            Path updatePath = update.getPath();
            Node node = update.getNode();
            long setId = nextSetId();
            // The path is tagged as well as written into merged data, so a server update for it
            // arriving later is hidden until this write completes.
            this.pendingPuts.subTree(updatePath).setValue(setId);
            this.mergedData.update(updatePath, node);
            setIds.add(new PathAndId(updatePath, setId));
        }
        return setIds;
    }

    long markPaths(List<Path> paths) {
        long setId = nextSetId();
        // Every path gets the same id, so clearing any of them needs that single returned value.
        for (int i = 0; i < paths.size(); i++) {
            this.pendingPuts.subTree(paths.get(i)).setValue(setId);
        }
        return setId;
    }


    boolean clearPutIfMatching(long putId, Path path) {
        Tree<Long> subTree = this.pendingPuts.subTree(path);
        Long value = subTree.getValue();
        // Only the exact id is cleared, so an older acknowledgement leaves a newer tag in place.
        // Example: ids 3 then 4 at /a; clearing 3 returns false and /a stays tagged.
        if (value != null && value.equals(putId)) {
            subTree.setValue(null);
            return true;
        } else {
            return false;
        }
    }

    void setCompleted(List<PathAndId> setIds) {
        Iterator<PathAndId> iter = setIds.iterator();
        while (iter.hasNext()) {
            PathAndId pathAndId = iter.next();
            Tree<Long> pendingPutTree = this.pendingPuts.subTree(pathAndId.getPath());
            Long pendingPut = pendingPutTree.getValue();
            assert pendingPut != null;
            // Same exact-id rule as clearPutIfMatching; the assert expects every completed path to
            // still carry some tag.
            if (pendingPut.equals(pathAndId.getId())) {
                pendingPutTree.setValue(null);
            }
        }
    }

    private long nextSetId() {
        return this.currentSetId++;
    }

    boolean mergeServerAndPendingData(Path path) {
        Node serverNode = this.serverData.getNode(path);
        Node mergedNode = this.mergedData.getNode(path);
        Tree<Long> pendingPut = pendingPuts.subTree(path);
        boolean hiddenBySet = false;
        // Check if there is a put or set corresponding to any part of the tree between the
        // merged data (which is what we are updating) and the data we just got
        Tree<Long> tempSet = pendingPut;
        // Walks from the path up through its ancestors; a tag on any of them means local data
        // shadows this whole subtree.
        while (tempSet != null) {
            if (tempSet.getValue() != null) {
                hiddenBySet = true;
                break;
            }
            tempSet = tempSet.getParent();
        }

        if (hiddenBySet) {
            return false;
        } else {
            Node newMergedNode = mergeSnapshotNodes(serverNode, mergedNode, pendingPut);
            // Reference comparison: when mergeSnapshotNodes hands back the existing merged node,
            // nothing is written and false is returned.
            if (newMergedNode != mergedNode) {
                this.mergedData.update(path, newMergedNode);
                return true;
            } else {
                return false;
            }
        }
    }

    boolean forget(Path path, List<Path> lowerBounds) {
        // Keep child snapshots to restore cache after overwriting the entire tree.
        List<Node> childSnapshots = new ArrayList<Node>();
        // Snapshots at the lowerBounds paths are saved before the path is emptied and written back
        // after, so only data outside those subpaths is dropped.
        for (int i = 0; i < lowerBounds.size(); i++) {
            childSnapshots.add(this.serverData.getNode(lowerBounds.get(i)));
        }
        this.serverData.update(path, EmptyNode.Empty());
        for (int i = 0; i < lowerBounds.size(); i++) {
            this.serverData.update(lowerBounds.get(i), childSnapshots.get(i));
        }
        return mergeServerAndPendingData(path);
    }
}
