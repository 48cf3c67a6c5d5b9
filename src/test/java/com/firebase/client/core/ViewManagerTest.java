/*
 * Checks `pruneUpdate`, which turns one update into the list of updates the registered listeners
 * should see, given the data held before it. Each result is shown as space-separated `path=value`
 * pairs in the order returned.
 */
package com.firebase.client.core;

import com.firebase.client.Events;
import com.firebase.client.Query;
import com.firebase.client.core.view.QueryParams;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.snapshot.StringPriority;
import com.firebase.client.utilities.tuple.NodeAndPath;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class ViewManagerTest {

    private final SnapshotHolder data = new SnapshotHolder();
    /**
     * The same holder is passed to the manager and again to `pruneUpdate`, so the test's
     * `data.update` changes what pruning compares against.
     */
    private final ViewManager viewManager = new ViewManager(null, data, new Context());

    private void listen(String path, QueryParams params) {
        viewManager.addEventCallback(new Query(null, new Path(path), params), new ChildListenerContainer(new Events()));
    }

    private String prune(String path, Object value) {
        StringBuilder updates = new StringBuilder();
        for (NodeAndPath update : viewManager.pruneUpdate(new Path(path), NodeUtilities.NodeFromJSON(value), data)) {
            updates.append(update.getPath()).append("=").append(update.getNode().getValue()).append(" ");
        }
        // `trim` drops the trailing space; an empty result gives "".
        return updates.toString().trim();
    }

    /**
     * One named child plus a `.priority` key, which sets the priority of the node built from this
     * map.
     */
    private static Map<String, Object> child(String name, String value, String priority) {
        Map<String, Object> child = new HashMap<String, Object>();
        child.put(name, value);
        child.put(".priority", priority);
        return child;
    }

    @Test
    public void eachListenerGetsTheUpdateOnce() {
        // A default listener above a limited query covers it: the update is not pruned again.
        listen("/a", QueryParams.DEFAULT_PARAMS);
        listen("/a/b", QueryParams.DEFAULT_PARAMS.limit(1));
        Map<String, Object> b = new HashMap<String, Object>();
        b.put("x", "X");
        b.put("y", "Y");
        // The whole value reaches `/a/b` in one update, not cut to the one child the limit keeps.
        assertEquals("/a/b={x=X, y=Y}", prune("/a/b", b));

        // A child leaving an ancestor query still reaches the listener at the child.
        data.update(new Path("/q/x"), NodeUtilities.NodeFromJSON(child("c", "C", "a")));
        listen("/q", QueryParams.DEFAULT_PARAMS.endAt(new StringPriority("b")));
        listen("/q/x", QueryParams.DEFAULT_PARAMS);
        // Priority "z" puts `x` past "b": the `/q` query gets `x` as null (removed), then `/q/x`
        // gets the new value; the priority does not show in `getValue`.
        assertEquals("/q/x=null /q/x={d=D}", prune("/q/x", child("d", "D", "z")));
    }
}
