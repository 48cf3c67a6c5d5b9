/*
 * Holds, for one path, a map from query parameters to views, plus an optional stop callback whose
 * presence marks the path as actively listened to. Views are registered with set. A callback is
 * installed with activate and later either run and cleared by deactivate, or taken out unrun by
 * removeStopListener. hasActiveDefaultQuery needs both a view under the default parameters and an
 * installed callback.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Path;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class keeps track of the QueryParams associated with a given path, and informs the caller when
 * the path is no longer needed
 */
public class QueryMap {

    private Path path;
    /**
     * Keyed by QueryParams, so lookups rely on its equals and hashCode; parameters that compare
     * equal share one view.
     */
    private Map<QueryParams, View> views;
    private StopListener stopListener;

    public QueryMap(Path path) {
        this.path = path;
        this.views = new HashMap<QueryParams, View>();
    }

    public Path getPath() {
        return path;
    }

    public boolean contains(QueryParams query) {
        return views.containsKey(query);
    }

    public boolean isActive() {
        return stopListener != null;
    }

    public boolean hasDefaultQuery() {
        return views.containsKey(QueryParams.DEFAULT_PARAMS);
    }

    public boolean hasActiveDefaultQuery() {
        return hasDefaultQuery() && isActive();
    }

    public View getView(QueryParams query) {
        return views.get(query);
    }

    public View getDefaultView() {
        return views.get(QueryParams.DEFAULT_PARAMS);
    }

    public void set(QueryParams query, View view) {
        views.put(query, view);
    }

    public boolean isEmpty() {
        return views.isEmpty();
    }

    /**
     * The returned key set is backed by the map, so later set calls show through it.
     */
    public Set<QueryParams> getParamsSet() {
        return views.keySet();
    }

    /**
     * A live collection backed by the map, not a snapshot.
     */
    public Collection<View> getViews() {
        return views.values();
    }

    public void activate(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    public void deactivate() {
        if (stopListener != null) {
            stopListener.stopListening();
            this.stopListener = null;
        }
    }

    /**
     * Hands back the callback without running it and clears the field, so a following deactivate
     * does nothing; returns null if none was installed.
     */
    public StopListener removeStopListener() {
        StopListener stopListener = this.stopListener;
        this.stopListener = null;
        return stopListener;
    }

    public void markComplete() {
        Iterator<View> iter = views.values().iterator();
        while (iter.hasNext()) {
            iter.next().markComplete();
        }
    }

    @Override
    public String toString() {
        return views.keySet().toString();
    }

    public interface StopListener {
        public void stopListening();
    }

}
