/*
 * Joins one PersistentConnection, the FirebaseData layers, and two ViewManagers: one for server
 * paths and one for /.info. A write is applied locally as pending and raises events at once, and
 * is then sent as a put. When the put is answered, the pending write is completed and the data
 * merged again, and events are raised a second time if the merge reports a change. Only after that
 * is the caller's listener posted to the run loop. Server pushes update the server data and raise
 * events with that path marked complete. Connection changes are written under /.info/connected in
 * a local SnapshotHolder.
 */
package com.firebase.client.core;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.snapshot.BooleanNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.snapshot.NullPriority;
import com.firebase.client.utilities.tuple.NodeAndPath;
import com.firebase.client.utilities.tuple.PathAndId;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data and views of one server. Every public call posts its work to the run loop, where the
 * connection's messages are handled too. Queries under /.info go to a second ViewManager over
 * local data, which holds the connection state.
 */
public class Repo {

    private final Context ctx;
    private final PersistentConnection connection;
    private final FirebaseData data;
    private final ViewManager viewManager;
    private final SnapshotHolder infoData;
    private final ViewManager infoViewManager;

    public Repo(String host, int port, boolean secure, Context ctx) {
        this.ctx = ctx;
        this.connection = new PersistentConnection(host, port, secure, this, ctx);
        this.data = new FirebaseData();
        // The main view manager sends its listens through the connection and reads from the
        // visible data.
        this.viewManager = new ViewManager(connection, data.getVisibleData(), ctx);
        this.infoData = new SnapshotHolder();
        // With no connection, /.info views are never sent to the server and see only local data.
        this.infoViewManager = new ViewManager(null, infoData, ctx);
        // Opening is posted rather than called directly, so the socket field is first set on the
        // run loop thread.
        ctx.runOnRunLoop(new Runnable() {
            @Override
            public void run() {
                connection.open();
            }
        });
    }

    private ViewManager viewManagerFor(Path path) {
        // The first path segment decides the manager: a path whose front is Constants.DOT_INFO
        // goes to the info manager, and every other path goes to the main one.
        return Constants.DOT_INFO.equals(path.getFront()) ? infoViewManager : viewManager;
    }

    public void addEventCallback(final Query query, final ListenerContainer listener) {
        ctx.runOnRunLoop(new Runnable() {
            @Override
            public void run() {
                viewManagerFor(query.getPath()).addEventCallback(query, listener);
            }
        });
    }

    public void removeEventCallback(final Query query, final ListenerContainer listener) {
        ctx.runOnRunLoop(new Runnable() {
            @Override
            public void run() {
                Path path = query.getPath();
                List<Path> lowerBounds = viewManagerFor(path).removeEventCallback(query, listener);
                // Data is forgotten only when the view manager returns bounds, and events are
                // raised only when forget reports a change.
                if (lowerBounds != null && data.forget(path, lowerBounds)) {
                    raiseChange(path, Collections.<Path>emptyList());
                }
            }
        });
    }

    public void setValue(final Path path, final Object value, final Object priority, final Firebase.CompletionListener listener) {
        // The node is built on the caller's thread, while the raw value and priority are kept to
        // build the message that goes to the server.
        final Node node = NodeUtilities.NodeFromJSON(value).updatePriority(NodeUtilities.priorityFromObject(priority));
        ctx.runOnRunLoop(new Runnable() {
            @Override
            public void run() {
                // The returned ids identify this pending write, so setCompleted later removes
                // exactly this write.
                final List<PathAndId> setIds = data.set(Collections.singletonList(new NodeAndPath(node, path)));
                // Events are raised from local data at once, before the server answers.
                raiseChange(path, Collections.<Path>emptyList());
                connection.put(path.toString(), withPriority(value, priority), new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(final FirebaseError error, Firebase ref) {
                        // A refused write is undone here too: the server data shows through again.
                        data.setCompleted(setIds);
                        // Events are raised again only when merging the server data with the
                        // remaining pending data changes something, for example when a refused
                        // write uncovers the old value.
                        if (data.mergeServerAndPendingData(path)) {
                            raiseChange(path, Collections.<Path>emptyList());
                        }
                        if (listener != null) {
                            // The caller's listener runs as a separate run loop task with a new
                            // reference to the written path, after the data has been settled.
                            ctx.runOnRunLoop(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onComplete(error, new Firebase(Repo.this, path));
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * The value as sent to the server: a priority goes in as ".priority", beside ".value" for a
     * leaf.
     */
    @SuppressWarnings("unchecked")
    private static Object withPriority(Object value, Object priority) {
        // A null priority or a null value leaves the value as it is, so a removal never carries a
        // priority.
        if (priority == null || value == null) {
            return value;
        }
        Map<String, Object> withPriority = new HashMap<String, Object>();
        // For example, ("ONE", "a") becomes {".value": "ONE", ".priority": "a"}, and a map gains a
        // ".priority" key; putAll copies the entries, so the caller's map is left unchanged.
        if (value instanceof Map) {
            withPriority.putAll((Map<String, Object>) value);
        } else {
            withPriority.put(".value", value);
        }
        withPriority.put(".priority", priority);
        return withPriority;
    }

    void onDataUpdate(String pathString, Object value) {
        Path path = new Path(pathString);
        // Events are raised only when the server data actually changed, and the updated path is
        // passed as complete.
        if (data.updateServerData(path, NodeUtilities.NodeFromJSON(value))) {
            raiseChange(path, Collections.singletonList(path));
        }
    }

    void onConnect() {
        updateInfoConnected(true);
    }

    void onDisconnect() {
        updateInfoConnected(false);
    }

    private void updateInfoConnected(boolean connected) {
        Path path = new Path(Constants.DOT_INFO).child(Constants.DOT_INFO_CONNECTED);
        // The flag is stored as a Boolean node with the null priority.
        infoData.update(path, new BooleanNode(connected, NullPriority.Null()));
        infoViewManager.raiseEventsForChange(path, Collections.<Path>emptyList());
    }

    private void raiseChange(Path path, List<Path> completePaths) {
        Node node = data.getMergedData().getNode(path);
        SnapshotHolder visibleData = data.getVisibleData();
        // Only the parts that pruneUpdate returns are written into the visible data, which the
        // views read.
        for (NodeAndPath update : viewManager.pruneUpdate(path, node, visibleData)) {
            visibleData.update(update.getPath(), update.getNode());
        }
        // Events are raised after the visible data is updated, so they see the new values.
        viewManager.raiseEventsForChange(path, completePaths);
    }
}
