/*
 * Turns each child event, cancellation and write completion into one text line on a queue, so a
 * test can assert the exact sequence it received. `expect` takes lines in order and fails on the
 * first mismatch or when none arrives within five seconds.
 */
package com.firebase.client;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Records child events and write completions as lines such as "added a=A after null".
 */
public class Events implements ChildEventListener, Firebase.CompletionListener {

    /**
     * A blocking queue lets `expect` wait for lines that callbacks may add from another thread.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
        lines.add("added " + snapshot.getName() + "=" + snapshot.getValue() + " after " + previousChildName);
    }

    public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
        lines.add("changed " + snapshot.getName() + "=" + snapshot.getValue());
    }

    public void onChildRemoved(DataSnapshot snapshot) {
        lines.add("removed " + snapshot.getName());
    }

    public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        lines.add("moved " + snapshot.getName() + " after " + previousChildName);
    }

    public void onCancelled(FirebaseError error) {
        lines.add("cancelled " + error.getCode());
    }

    public void onComplete(FirebaseError error, Firebase ref) {
        // `ref.getName()` gives the last path segment, so a completed write at `/log` reads
        // "complete log ok".
        lines.add("complete " + ref.getName() + " " + (error == null ? "ok" : error.getCode()));
    }

    /**
     * Each expected line is compared with the next queued one; a timed-out poll yields null, which
     * fails the comparison.
     */
    public void expect(String... expected) throws InterruptedException {
        for (String line : expected) {
            assertEquals(line, lines.poll(5, TimeUnit.SECONDS));
        }
    }

    /**
     * Waits 300 ms; it passes only if no line arrives in that time, so later lines go unnoticed.
     */
    public void expectNothingMore() throws InterruptedException {
        assertNull(lines.poll(300, TimeUnit.MILLISECONDS));
    }
}
