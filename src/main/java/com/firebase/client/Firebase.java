package com.firebase.client;

import com.firebase.client.core.Context;
import com.firebase.client.core.Path;
import com.firebase.client.core.Repo;
import com.firebase.client.core.view.QueryParams;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * A reference to one location of the data, made from a URL such as http://localhost:5000/items.
 * Every reference to the same host and port shares one connection.
 */
public class Firebase extends Query {

    public interface CompletionListener {
        /**
         * @param error null when the server stored the write
         */
        public void onComplete(FirebaseError error, Firebase ref);
    }

    private static final Map<String, Repo> repos = new HashMap<String, Repo>();

    private static synchronized Repo getRepo(String url) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new FirebaseException("Invalid URL: " + url);
        }
        String scheme = uri.getScheme();
        if (uri.getHost() == null || !("http".equals(scheme) || "https".equals(scheme))) {
            throw new FirebaseException("Invalid URL, expected http(s)://host[:port]/path: " + url);
        }
        boolean secure = "https".equals(scheme);
        int port = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);
        String key = uri.getHost() + ":" + port;
        Repo repo = repos.get(key);
        if (repo == null) {
            repo = new Repo(uri.getHost(), port, secure, Context.getDefaultContext());
            repos.put(key, repo);
        }
        return repo;
    }

    public Firebase(String url) {
        this(getRepo(url), new Path(URI.create(url).getPath()));
    }

    public Firebase(Repo repo, Path path) {
        super(repo, path, QueryParams.DEFAULT_PARAMS);
    }

    public Firebase child(String pathString) {
        return new Firebase(repo, path.child(pathString));
    }

    /**
     * @return the last segment of the path, or null at the root
     */
    public String getName() {
        return path.getBack();
    }

    public void setValue(Object value) {
        setValue(value, null, null);
    }

    /**
     * Writes a String, Boolean, Map or null (which removes) with a String priority or null. The
     * listener, when not null, hears whether the server stored it.
     */
    public void setValue(Object value, Object priority, CompletionListener listener) {
        repo.setValue(path, value, priority, listener);
    }
}
