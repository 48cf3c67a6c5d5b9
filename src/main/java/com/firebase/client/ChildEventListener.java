package com.firebase.client;

/**
 * Receives the child events of a location or query. Every call runs on the library's run loop.
 */
public interface ChildEventListener {
    public void onChildAdded(DataSnapshot snapshot, String previousChildName);

    public void onChildChanged(DataSnapshot snapshot, String previousChildName);

    public void onChildRemoved(DataSnapshot snapshot);

    public void onChildMoved(DataSnapshot snapshot, String previousChildName);

    public void onCancelled(FirebaseError error);
}
