/*
 * Example: listens to the items with priorities "b" to "d" at a URL, writes five items with
 * priorities "a" to "e", changes one, moves one out of range, removes one, prints each event and
 * exits. Run it against the stand-in server in stubs/ (see README).
 */
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Example {

    public static void main(String[] args) throws InterruptedException {
        // Without an argument the local URL is used; its host and port select the shared
        // connection, and its path is the location that is cleared and listened to.
        Firebase ref = new Firebase(args.length > 0 ? args[0] : "http://localhost:5000/example");
        // Each call below posts its work to the one run loop thread in call order, so this clear
        // is applied before the listener is added and before any write.
        ref.setValue(null);
        // startAt and endAt each return a new Query and leave ref unchanged, so only this narrowed
        // query receives the events.
        ref.startAt("b").endAt("d").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                System.out.println("added " + snapshot.getName() + " = " + snapshot.getValue() + " after " + previousChildName);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                System.out.println("changed " + snapshot.getName() + " = " + snapshot.getValue());
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                System.out.println("removed " + snapshot.getName());
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                System.out.println("moved " + snapshot.getName() + " after " + previousChildName);
            }

            @Override
            public void onCancelled(FirebaseError error) {
                System.out.println("cancelled: " + error.getMessage());
            }
        });
        String[] names = {"one", "two", "three", "four", "five"};
        String[] priorities = {"a", "b", "c", "d", "e"};
        // Each child stores its name in upper case, for example "two" becomes "TWO" with priority
        // "b".
        for (int i = 0; i < names.length; i++) {
            ref.child(names[i]).setValue(names[i].toUpperCase(), priorities[i], null);
        }
        ref.child("three").setValue("Three", "c", null);
        // Changing the priority from "b" to "e" moves "two" to the end of the priority order.
        ref.child("two").setValue("TWO", "e", null);
        // The run loop and socket threads are daemons, so main must wait here or the program would
        // end before the server answers.
        final CountDownLatch stored = new CountDownLatch(1);
        // A null value removes "four", and this listener hears only the answer to this one write.
        ref.child("four").setValue(null, null, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase ref) {
                System.out.println(error == null ? "all writes stored" : "write failed: " + error.getMessage());
                stored.countDown();
            }
        });
        // This waits at most ten seconds, and main returns either way.
        if (!stored.await(10, TimeUnit.SECONDS)) {
            System.out.println("no answer from the server");
        }
    }
}
