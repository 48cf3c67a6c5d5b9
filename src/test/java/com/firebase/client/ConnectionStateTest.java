/*
 * Checks that a client notices its server going away and coming back. The `.info` location reports
 * connected false and then true again. A write made while offline shows up locally at once but
 * completes only after the reconnect. A second Repo on the restarted server then sees that write,
 * even though the new StubServer instance begins with an empty tree.
 */
package com.firebase.client;

import com.firebase.client.core.Context;
import com.firebase.client.core.Path;
import com.firebase.client.core.Repo;

import org.junit.Test;

import server.StubServer;

public class ConnectionStateTest {

    @Test
    public void connectionComesBack() throws InterruptedException {
        // Port 0 takes a free port; that port is kept so the server can be started again on it
        // later.
        StubServer server = StubServer.start(0);
        int port = server.getPort();
        Events info = new Events();
        new Firebase("http://localhost:" + port + "/.info").addChildEventListener(info);
        Firebase items = new Firebase("http://localhost:" + port + "/items");
        Events data = new Events();
        items.addChildEventListener(data);
        info.expect("added connected=true after null");
        // Queries of their own at a location with no default listener.
        Firebase infoRef = new Firebase(new Repo("localhost", port, false, Context.getDefaultContext()), new Path("/.info"));
        infoRef.limit(1).addChildEventListener(new Events());
        Events limited = new Events();
        infoRef.limit(2).addChildEventListener(limited);
        // Only the `limit(2)` listener's lines are checked; the `Events` given to `limit(1)` is
        // never read.
        limited.expect("added connected=true after null");

        // Stopping the server drops the connection, so `info` sees `connected` change to false.
        server.stop();
        info.expect("changed connected=false");
        // Passing `data` as the completion listener puts the local child event and the later
        // completion in one queue, so their order is checked too.
        items.child("offline").setValue("O", null, data);
        data.expect("added offline=O after null");

        server = StubServer.start(port);
        info.expect("changed connected=true");
        // The completion comes only once the restarted server answers the put sent after the
        // reconnect.
        data.expect("complete offline ok");
        Firebase otherItems = new Firebase(new Repo("localhost", port, false, Context.getDefaultContext()), new Path("/items"));
        Events other = new Events();
        otherItems.addChildEventListener(other);
        other.expect("added offline=O after null");
        otherItems.child("written").setValue("W");
        // A write through the other Repo reaches the first through the server's push, placed after
        // `offline`.
        data.expect("added written=W after offline");
        server.stop();
    }
}
