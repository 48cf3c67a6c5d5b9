/*
 * Checks that the client's debug logging reaches Android's log under Robolectric. The test raises
 * the default context to DEBUG level, adds a child listener at /log, and waits for a write to
 * complete. It then looks for the ViewManager line about the new listener.
 */
package com.firebase.client;

import com.firebase.client.core.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import server.StubServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 33)
public class AndroidLoggingTest {

    @Test
    public void debugLinesGoToAndroidLog() throws InterruptedException {
        StubServer server = StubServer.start(0);
        // Changes the shared default context, which every later Firebase in the JVM uses.
        Context.getDefaultContext().setLogLevel(Logger.Level.DEBUG);
        Firebase ref = new Firebase("http://localhost:" + server.getPort() + "/log");
        // Adding this listener is what writes the debug line that is checked below.
        ref.addChildEventListener(new Events());
        Events events = new Events();
        ref.child("a").setValue("A", null, events);
        // The logs are read only after the write has completed.
        events.expect("complete a ok");
        boolean found = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ViewManager")) {
            found |= item.msg.equals("Adding Child Event Listener callback for path: /log");
        }
        // On failure, the message prints every ViewManager log item.
        assertTrue(ShadowLog.getLogsForTag("ViewManager").toString(), found);
        server.stop();
    }
}
