/*
 * Describes what to listen to as a repo, a path and QueryParams, and never changes after it is
 * built. Each bound method derives new params from the current ones, checks that the combination
 * is valid and returns a new Query that shares the repo and path. Adding or removing a listener
 * hands the query to the Repo, which posts the work to its run loop, so both calls return before
 * the listener is actually registered or dropped.
 */
package com.firebase.client;

import com.firebase.client.core.ChildListenerContainer;
import com.firebase.client.core.Path;
import com.firebase.client.core.Repo;
import com.firebase.client.core.view.QueryParams;
import com.firebase.client.snapshot.NodeUtilities;

/**
 * A location narrowed by start, end and limit bounds over priority and name.
 */
public class Query {

    protected final Repo repo;
    protected final Path path;
    protected final QueryParams params;

    public Query(Repo repo, Path path, QueryParams params) {
        this.repo = repo;
        this.path = path;
        this.params = params;
    }

    public Repo getRepo() {
        return repo;
    }

    public Path getPath() {
        return path;
    }

    public QueryParams getParams() {
        return params;
    }

    /**
     * The same listener is returned, so the caller can keep it and pass it to removeEventListener
     * later.
     */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.addEventCallback(this, new ChildListenerContainer(listener));
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.removeEventCallback(this, new ChildListenerContainer(listener));
    }

    /**
     * A null priority is the null priority, which sorts before every other.
     */
    public Query startAt(String priority) {
        return startAt(priority, null);
    }

    public Query startAt(String priority, String name) {
        // The String priority is turned into a priority node first, so a null String becomes the
        // null priority.
        return withParams(params.startAt(NodeUtilities.priorityFromObject(priority), name));
    }

    public Query endAt(String priority) {
        return endAt(priority, null);
    }

    public Query endAt(String priority, String name) {
        return withParams(params.endAt(NodeUtilities.priorityFromObject(priority), name));
    }

    public Query limit(int limit) {
        return withParams(params.limit(limit));
    }

    private Query withParams(QueryParams newParams) {
        // The check runs before anything is built, so a rejected call leaves this query usable as
        // it was.
        if (!newParams.isValid()) {
            throw new FirebaseException("Query: startAt, endAt and limit cannot all be set");
        }
        return new Query(repo, path, newParams);
    }
}
