/*
 * Checks the client's debug logging by sending `System.out` into a buffer, writing a value, and
 * reading what was printed once the write completes. With DEBUG level and only the ViewManager
 * component enabled, the listener line appears with a time of day and no PersistentConnection
 * debug line does. A new Context at its default level prints no debug lines at all. Each test runs
 * against its own stub server, started before and stopped after.
 */
package com.firebase.client;

import com.firebase.client.core.Context;
import com.firebase.client.core.Path;
import com.firebase.client.core.Repo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import server.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoggingTest {

    /**
     * The line logged when a child listener is added at `/log`; the test matches it right after
     * the `[DEBUG] ` tag.
     */
    private static final String ADDING = "ViewManager: Adding Child Event Listener callback for path: /log";

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private StubServer server;

    @Before
    public void captureOutput() throws InterruptedException {
        server = StubServer.start(0);
        systemOut = System.out;
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOutput() throws InterruptedException {
        // Restoring in `@After` runs even when an assertion failed, so later tests print to the
        // console again.
        System.setOut(systemOut);
        server.stop();
    }

    /**
     * Waits for the write's completion before reading the buffer, which holds everything printed
     * since `captureOutput`.
     */
    private String waitForOutput(Context ctx) throws InterruptedException {
        Events events = new Events();
        new Firebase(new Repo("localhost", server.getPort(), false, ctx), new Path("/log"))
                .setValue("written", null, events);
        events.expect("complete log ok");
        return out.toString();
    }

    @Test
    public void debugLinesOfEnabledComponents() throws InterruptedException {
        // These settings go on the shared default Context and stay in place after this test.
        Context.getDefaultContext().setLogLevel(Logger.Level.DEBUG);
        Context.getDefaultContext().setDebugLogComponents(Collections.singletonList("ViewManager"));
        new Firebase("http://localhost:" + server.getPort() + "/log").addChildEventListener(new Events());
        String output = waitForOutput(Context.getDefaultContext());
        // `(?s)` lets `.` match newlines, so the line can sit anywhere in the output; the
        // `\d\d:\d\d:\d\d` part requires a time before the tag.
        assertTrue(output, output.matches("(?s).*\\d\\d:\\d\\d:\\d\\d.* \\[DEBUG\\] " + ADDING + ".*"));
        assertFalse(output, output.contains("[DEBUG] PersistentConnection"));
    }

    @Test
    public void noDebugLinesAtTheDefaultLevel() throws InterruptedException {
        // A Context of its own: the shared one may have made its logger in the other test.
        Context ctx = new Context();
        new Firebase(new Repo("localhost", server.getPort(), false, ctx), new Path("/log")).addChildEventListener(new Events());
        String output = waitForOutput(ctx);
        assertFalse(output, output.contains("[DEBUG]"));
    }
}
