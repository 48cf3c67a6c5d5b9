/*
 * An immutable pair of a path and a numeric id.
 */
package com.firebase.client.utilities.tuple;

import com.firebase.client.core.Path;

public class PathAndId {

    private Path path;
    private long id;

    public PathAndId(Path path, long id) {
        this.path = path;
        this.id = id;
    }

    public Path getPath() {
        return path;
    }

    public long getId() {
        return id;
    }
}
