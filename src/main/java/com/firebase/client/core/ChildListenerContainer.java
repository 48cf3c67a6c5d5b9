/*
 * Adapts one ChildEventListener to the listener-container contract. It accepts every event type
 * except VALUE. createEvent turns a view Change into EventData that holds a DataSnapshot of the
 * changed child. getEventRunner then returns a Runnable that passes that data to the matching
 * callback. That runner reads only what createEvent stored, so the EventData it receives must come
 * from createEvent.
 */
package com.firebase.client.core;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.EventData;

public class ChildListenerContainer extends ListenerContainer {

    private final ChildEventListener eventListener;

    public ChildListenerContainer(ChildEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public boolean respondsTo(Constants.EventType eventType) {
        // Every CHILD_* type answers true; only whole-value events are declined.
        return eventType != Constants.EventType.VALUE;
    }

    @Override
    public boolean equals(ListenerContainer other) {
        // Equality depends on the wrapped listener, not on the container instance, so two
        // containers around equal listeners match.
        return (other instanceof ChildListenerContainer) &&
                ((ChildListenerContainer)other).eventListener.equals(this.eventListener);
    }

    @Override
    public EventData createEvent(Change change, Query query) {
        // The snapshot reference points at the child itself: for query path /users and child name
        // "ada", the ref path is /users/ada.
        Firebase ref = new Firebase(query.getRepo(), query.getPath().child(change.getChildName()));
        EventData eventData = new EventData(change.getEventType(), this);
        DataSnapshot snapshot = new DataSnapshot(ref, change.getSnapshotNode());
        eventData.setSnapshot(snapshot);
        eventData.setPrevName(change.getPrevName());
        return eventData;
    }

    @Override
    public Runnable getEventRunner(final EventData eventData) {
        return new Runnable() {
            @Override
            public void run() {
                switch (eventData.getEventType()) {
                    case CHILD_ADDED:
                        eventListener.onChildAdded(eventData.getSnapshot(), eventData.getPrevName());
                        break;
                    case CHILD_CHANGED:
                        eventListener.onChildChanged(eventData.getSnapshot(), eventData.getPrevName());
                        break;
                    case CHILD_MOVED:
                        eventListener.onChildMoved(eventData.getSnapshot(), eventData.getPrevName());
                        break;
                    case CHILD_REMOVED:
                        // The removal callback takes no previous-sibling name, so getPrevName is
                        // not passed on.
                        eventListener.onChildRemoved(eventData.getSnapshot());
                        break;
                    // A VALUE event reaching this runner calls nothing.
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public Runnable getCancelEventRunner(final FirebaseError error) {
        return new Runnable() {
            @Override
            public void run() {
                // The error is captured when the runner is built, so running it later still
                // reports that same error.
                eventListener.onCancelled(error);
            }
        };
    }

    @Override
    public String toString() {
        return "Child Event Listener";
    }
}
