package com.firebase.client.core.view;

import com.firebase.client.core.Constants;
import com.firebase.client.snapshot.Node;

/**
 * One change produced for a view: an event type, the node it carries and, for child events, the
 * child key and the key of the sibling before it.
 */
public class Change {

    private Constants.EventType eventType;
    private Node snapshotNode;
    private String childName;
    private String prevName;

    /**
     * Used for VALUE changes, which have no child key, so childName and prevName stay null.
     */
    public Change(Constants.EventType eventType, Node snapshotNode) {
        this.eventType = eventType;
        this.snapshotNode = snapshotNode;
    }

    /**
     * prevName starts null; callers fill it in later through setPrevName when the position is
     * known.
     */
    public Change(Constants.EventType eventType, Node snapshotNode, String childName) {
        this.eventType = eventType;
        this.snapshotNode = snapshotNode;
        this.childName = childName;
        this.prevName = null;
    }

    public Change(Constants.EventType eventType, Node snapshotNode, String childName, String prevName) {
        this.eventType = eventType;
        this.snapshotNode = snapshotNode;
        this.childName = childName;
        this.prevName = prevName;
    }

    /**
     * Get the key of the child that was added/removed/changed/moved
     *
     * @return The key of the child that experienced the change
     */
    public String getChildName() {
        return childName;
    }

    /**
     * Set the key of the child
     *
     * @param childName The key of the child
     */
    public void setChildName(String childName) {
        this.childName = childName;
    }

    /**
     * Get the event type that describes this change
     *
     * @return The type of this change
     */
    public Constants.EventType getEventType() {
        return eventType;
    }

    /**
     * Get the snapshot after the change that occurred
     *
     * @return The snapshot after the change occurred
     */
    public Node getSnapshotNode() {
        return snapshotNode;
    }

    /**
     * Get the key of the previous sibling
     *
     * @return The key of the previous sibling
     */
    public String getPrevName() {
        return prevName;
    }

    /**
     * Set the key of the previous sibling
     *
     * @param prevName The key of the previous sibling
     */
    public void setPrevName(String prevName) {
        this.prevName = prevName;
    }

    @Override
    public String toString() {
        // Only the type and child key are printed, not the node, so large snapshots do not flood
        // the output.
        return "Change: " + eventType + " " + childName;
    }
}
