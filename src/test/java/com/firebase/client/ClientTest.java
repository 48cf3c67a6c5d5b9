/*
 * End-to-end tests of child events, queries, listener removal, refused listens and writes against
 * a stub server. Each test gets a fresh server. items and otherItems are two clients for /items
 * with separate Repos, so a write through otherItems reaches items only by way of the server. The
 * tests expect /items/secret to be refused with PERMISSION_DENIED.
 */
package com.firebase.client;

import com.firebase.client.core.Context;
import com.firebase.client.core.Path;
import com.firebase.client.core.Repo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ClientTest {

    private StubServer server;
    private Firebase items;
    // A second connection to the same server, with its own Repo.
    private Firebase otherItems;

    @Before
    public void startServer() throws InterruptedException {
        server = StubServer.start(0, "/items/secret");
        items = new Firebase("http://localhost:" + server.getPort() + "/items");
        // Built on its own Repo instead of the default one, so it has no local state in common
        // with items.
        otherItems = new Firebase(new Repo("localhost", server.getPort(), false, Context.getDefaultContext()), new Path("/items"));
    }

    @After
    public void stopServer() throws InterruptedException {
        server.stop();
    }

    /**
     * Waits for the server's acknowledgement, so the write has been applied before the test goes
     * on.
     */
    private void write(Firebase ref, Object value, String priority) throws InterruptedException {
        Events completion = new Events();
        ref.setValue(value, priority, completion);
        completion.expect("complete " + ref.getName() + " ok");
    }

    @Test
    public void childEventsOfALocation() throws InterruptedException {
        Map<String, Object> value = new HashMap<String, Object>();
        value.put("b", "B");
        value.put("a", "A");
        write(otherItems, value, null);
        Events events = new Events();
        items.addChildEventListener(events);
        // Children arrive in name order, whatever the map's order, each with the name of its
        // predecessor.
        events.expect("added a=A after null", "added b=B after a");

        write(otherItems.child("c"), "C", null);
        events.expect("added c=C after b");
        write(otherItems.child("a"), "A2", null);
        events.expect("changed a=A2");
        write(otherItems.child("b"), null, null);
        events.expect("removed b");
        // Only a has a priority, and a null priority sorts first, so a moves after c. The priority
        // also changes the hash, which adds the "changed" event.
        write(otherItems.child("a"), "A2", "z");
        events.expect("moved a after c", "changed a=A2");
        events.expectNothingMore();
    }

    // Children a to e with priorities "1" to "5", at a location of the test's own.
    private Firebase fiveItems(String name) throws InterruptedException {
        Map<String, Object> value = new HashMap<String, Object>();
        String[] names = {"a", "b", "c", "d", "e"};
        for (int i = 0; i < names.length; i++) {
            Map<String, Object> child = new HashMap<String, Object>();
            child.put(".value", names[i].toUpperCase());
            child.put(".priority", String.valueOf(i + 1));
            value.put(names[i], child);
        }
        write(otherItems.child(name), value, null);
        return items.child(name);
    }

    @Test
    public void boundedQueries() throws InterruptedException {
        Events byPriority = new Events();
        // Priorities "2" to "4" keep b, c and d.
        fiveItems("p").startAt("2").endAt("4").addChildEventListener(byPriority);
        byPriority.expect("added b=B after null", "added c=C after b", "added d=D after c");
        Events byPriorityAndName = new Events();
        // Starting at ("2", "c") drops b, which has priority "2" and a name before c. Ending at
        // ("5", "d") drops e, which has priority "5" and a name after d.
        fiveItems("pn").startAt("2", "c").endAt("5", "d").addChildEventListener(byPriorityAndName);
        byPriorityAndName.expect("added c=C after null", "added d=D after c");
        Events first = new Events();
        // A start with a limit keeps the first two children; a bare limit on the next query keeps
        // the last two.
        fiveItems("first").startAt(null).limit(2).addChildEventListener(first);
        first.expect("added a=A after null", "added b=B after a");
        Events last = new Events();
        fiveItems("last").limit(2).addChildEventListener(last);
        last.expect("added d=D after null", "added e=E after d");

        write(otherItems.child("last").child("f"), "F", "6");
        // f has priority "6" and sorts last, so d falls out of the two-child window.
        last.expect("removed d", "added f=F after e");
        write(otherItems.child("first").child("b"), "B", "9");
        // b's new priority "9" moves it past the window, and c takes its place after a.
        first.expect("removed b", "added c=C after a");
        last.expectNothingMore();
        first.expectNothingMore();

        try {
            // Start, end and limit may not all be set on one query.
            items.startAt("1").endAt("2").limit(1);
            fail("start, end and limit together");
        } catch (FirebaseException expected) {
        }
        try {
            // Names in a query bound are checked like keys, so a slash is refused.
            items.startAt("1", "a/b");
            fail("a name with a slash");
        } catch (FirebaseException expected) {
        }
    }

    @Test
    public void stopListening() throws InterruptedException {
        write(otherItems.child("x").child("k1"), "K1", null);
        Events top = new Events();
        items.addChildEventListener(top);
        top.expect("added x={k1=K1} after null");
        Events below = new Events();
        items.child("x").addChildEventListener(below);
        below.expect("added k1=K1 after null");

        // Removing the listener at /items leaves the listener at /items/x working.
        items.removeEventListener(top);
        write(otherItems.child("y"), "Y", null);
        write(otherItems.child("x").child("k2"), "K2", null);
        below.expect("added k2=K2 after k1");
        // Neither the new child y nor the change under x reaches the removed listener.
        top.expectNothingMore();
    }

    @Test
    public void refusedListen() throws InterruptedException {
        Events events = new Events();
        Firebase secret = items.child("secret");
        secret.addChildEventListener(events);
        // A refused listen arrives as a cancel event carrying the error code.
        events.expect("cancelled " + FirebaseError.PERMISSION_DENIED);
        secret.child("a").setValue("A");
        // After the cancel, later writes raise nothing on this listener.
        events.expectNothingMore();
    }

    @Test
    public void writes() throws InterruptedException {
        Events events = new Events();
        items.addChildEventListener(events);
        items.child("a").setValue("A", null, events);
        // The local write raises its event at once, before the server confirms it.
        events.expect("added a=A after null", "complete a ok");
        Events second = new Events();
        items.addChildEventListener(second);
        // A listener added later at once hears the child already held, as added.
        second.expect("added a=A after null");
        Events other = new Events();
        otherItems.addChildEventListener(other);
        other.expect("added a=A after null");

        items.child("secret").setValue("S", null, events);
        // The refused write is shown locally, removed when the server rejects it, and then
        // completes with the error; the other client never sees it.
        events.expect("added secret=S after a", "removed secret", "complete secret " + FirebaseError.PERMISSION_DENIED);
        other.expectNothingMore();
    }
}
