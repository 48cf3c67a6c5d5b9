package com.firebase.client.core.view;

import com.firebase.client.DataSnapshot;
import com.firebase.client.core.Constants;
import com.firebase.client.core.ListenerContainer;

/**
 * An event and its associated data
 */
public class EventData {

    private ListenerContainer eventListener;
    private DataSnapshot snapshot;
    private String prevName;
    private Constants.EventType eventType;

    /**
     * The snapshot and previous key start null and are set afterwards, so readers must allow for
     * them being unset.
     */
    public EventData(Constants.EventType eventType, ListenerContainer eventListener) {
        this.eventType = eventType;
        this.eventListener = eventListener;
    }

    /**
     * Get the event listener
     *
     * @return The event listener
     */
    public ListenerContainer getEventListener() {
        return eventListener;
    }

    /**
     * Get the snapshot that belongs to the event
     *
     * @return The snapshot for this event
     */
    public DataSnapshot getSnapshot() {
        return snapshot;
    }

    /**
     * Set the snapshot for this event
     *
     * @param snapshot The snapshot for this event
     */
    public void setSnapshot(DataSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Get the key of the previous child of the event's snapshot
     *
     * @return The key of the previous child
     */
    public String getPrevName() {
        return prevName;
    }

    /**
     * Set the key of the previous child
     *
     * @param prevName The key of the previous child
     */
    public void setPrevName(String prevName) {
        this.prevName = prevName;
    }

    /**
     * Get the event runner for the event
     *
     * @return A runnable task to dispatch the event
     */
    public Runnable getEventRunner() {
        // The listener builds the runnable, so this throws if the event was created with a null
        // listener.
        return eventListener.getEventRunner(this);
    }

    /**
     * Get the event type
     *
     * @return The event type
     */
    public Constants.EventType getEventType() {
        return eventType;
    }
}
