/*
 * Checks how FirebaseData layers pending local writes over server data. A server update at or
 * below a pending write's path is hidden, and `updateServerData` returns false for it. A server
 * value at `/a` appears only after every write there has completed. `forget` drops server data
 * under a path except at the paths it is told to keep.
 */
package com.firebase.client.core;

import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.utilities.tuple.NodeAndPath;
import com.firebase.client.utilities.tuple.PathAndId;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FirebaseDataTest {

    private final FirebaseData data = new FirebaseData();

    /**
     * Makes a one-write batch; the returned list is the handle that `setCompleted` takes later.
     */
    private List<PathAndId> set(String path, Object value) {
        return data.set(Collections.singletonList(new NodeAndPath(NodeUtilities.NodeFromJSON(value), new Path(path))));
    }

    private Object merged(String path) {
        return data.getMergedData().getNode(new Path(path)).getValue();
    }

    @Test
    public void pendingWriteHidesServerDataUntilItsOwnIdCompletes() {
        List<PathAndId> first = set("/a", "local1");
        List<PathAndId> second = set("/a", "local2");
        assertFalse(data.updateServerData(new Path("/a/b"), NodeUtilities.NodeFromJSON("below")));
        // `/a` is overwritten after `/a/b`, so the server holds "server" at `/a`; `/c` lies
        // outside any write, which is why that update returns true.
        assertFalse(data.updateServerData(new Path("/a"), NodeUtilities.NodeFromJSON("server")));
        assertTrue(data.updateServerData(new Path("/c"), NodeUtilities.NodeFromJSON("beside")));
        assertEquals("local2", merged("/a"));

        data.setCompleted(first);
        // The second write still covers `/a`, so merging changes nothing visible and returns
        // false.
        assertFalse(data.mergeServerAndPendingData(new Path("/a")));
        assertEquals("local2", merged("/a"));

        data.setCompleted(second);
        // No write is pending now, so the merge shows the server's value and returns true.
        assertTrue(data.mergeServerAndPendingData(new Path("/a")));
        assertEquals("server", merged("/a"));
        assertEquals("beside", merged("/c"));
    }

    @Test
    public void forgetKeepsTheLowerBounds() {
        Map<String, Object> x = new HashMap<String, Object>();
        x.put("k", "K");
        Map<String, Object> items = new HashMap<String, Object>();
        items.put("x", x);
        items.put("y", "Y");
        data.updateServerData(new Path("/items"), NodeUtilities.NodeFromJSON(items));

        // Keeping only `/items/x` removes `y` but leaves `x` whole, with its child `k`, in both
        // merged and server data.
        assertTrue(data.forget(new Path("/items"), Collections.singletonList(new Path("/items/x"))));
        Node kept = data.getMergedData().getNode(new Path("/items"));
        assertEquals(Collections.singletonMap("x", x), kept.getValue());
        assertEquals(kept.getValue(), data.getServerData().getNode(new Path("/items")).getValue());
    }
}
