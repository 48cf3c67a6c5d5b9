/*
 * A stand-in for the realtime data server, for the tests and the example: it is not part of the
 * library. It keeps one JSON tree in memory and speaks the library's protocol over WebSocket
 * (any path, such as /.ws?v=5), one JSON object per text message.
 *
 * Client to server, each with a request number "r":
 *   {"r":1,"a":"l","p":"/items","q":[{"l":2}]}   listen at a path, with the query objects
 *   {"r":2,"a":"n","p":"/items","q":[{"l":2}]}   unlisten that same listen
 *   {"r":3,"a":"p","p":"/items/a","d":"x"}       put a value at a path; null removes
 * Server to client:
 *   {"r":1,"s":"ok"}                             the answer; an error status such as
 *                                                "permission_denied" in place of "ok"
 *   {"a":"d","p":"/items","d":{"a":"x"}}         the data at a path
 *
 * Priorities travel in the data as ".priority", beside ".value" for a leaf. A listen is answered
 * with the data at its path, and after every put at, below or above that path the data at the path
 * is pushed to it again, whole. Queries are not applied here: the client filters, and a child that
 * enters a query's window from outside it arrives in the whole data. Listens and puts at or under a
 * denied path are refused.
 *
 * Run: java server.StubServer PORT [DENIED_PATH...]
 */
package server;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class StubServer extends WebSocketServer {

    private static final long WRITE_DEMAND_PERIOD_MS = 50;

    private static class Listen {
        private final List<String> path;
        private final Object queries;

        private Listen(List<String> path, Object queries) {
            this.path = path;
            this.queries = queries;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<List<String>> denied = new ArrayList<List<String>>();
    private final Map<WebSocket, List<Listen>> listens = new HashMap<WebSocket, List<Listen>>();
    private final CountDownLatch started = new CountDownLatch(1);
    // The library's selector thread can overwrite a write demand made while it finishes an earlier
    // write, which leaves a message queued; this asks again for connections with queued messages.
    private final Timer writeDemands = new Timer(true);
    // WebSocketServer.stop holds the server's own monitor while it waits for the socket threads.
    private final Object lock = new Object();
    private Object root = null;

    public static void main(String[] args) throws Exception {
        StubServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Stand-in data server on port " + server.getPort());
    }

    /**
     * Starts a server and waits until it listens; port 0 takes a free port.
     */
    public static StubServer start(int port, String... deniedPaths) throws InterruptedException {
        StubServer server = new StubServer(port, deniedPaths);
        server.start();
        server.started.await();
        return server;
    }

    private StubServer(int port, String[] deniedPaths) {
        super(new InetSocketAddress("localhost", port));
        setReuseAddr(true);
        for (String path : deniedPaths) {
            this.denied.add(segments(path));
        }
    }

    private static List<String> segments(String path) {
        List<String> segments = new ArrayList<String>();
        for (String segment : path.split("/")) {
            if (segment.length() > 0) {
                segments.add(segment);
            }
        }
        return segments;
    }

    private static String pathString(List<String> segments) {
        StringBuilder builder = new StringBuilder();
        for (String segment : segments) {
            builder.append("/").append(segment);
        }
        return builder.length() == 0 ? "/" : builder.toString();
    }

    private static boolean contains(List<String> outer, List<String> inner) {
        return outer.size() <= inner.size() && inner.subList(0, outer.size()).equals(outer);
    }

    private boolean isDenied(List<String> path) {
        for (List<String> deniedPath : denied) {
            if (contains(deniedPath, path)) {
                return true;
            }
        }
        return false;
    }

    private Object get(List<String> path) {
        Object node = root;
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    /**
     * Returns the node with value put in at path[index...], leaving the old node unchanged. A node
     * left without children is removed.
     */
    @SuppressWarnings("unchecked")
    private static Object set(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (node instanceof Map && !((Map<String, Object>) node).containsKey(".value")) {
            map.putAll((Map<String, Object>) node);
        }
        String name = path.get(index);
        Object child = set(map.get(name), path, index + 1, value);
        if (child == null) {
            map.remove(name);
        } else {
            map.put(name, child);
        }
        for (String key : map.keySet()) {
            if (!key.startsWith(".")) {
                return map;
            }
        }
        return null;
    }

    private void send(WebSocket conn, Object... keysAndValues) {
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        try {
            if (conn.isOpen()) {
                conn.send(mapper.writeValueAsString(message));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (lock) {
            handle(conn, text);
        }
    }

    private void handle(WebSocket conn, String text) {
        Map<?, ?> message;
        try {
            message = mapper.readValue(text, Map.class);
        } catch (IOException e) {
            return;
        }
        Object number = message.get("r");
        String action = (String) message.get("a");
        List<String> path = segments((String) message.get("p"));
        if (isDenied(path) && !"n".equals(action)) {
            send(conn, "r", number, "s", "permission_denied");
            return;
        }
        if ("l".equals(action)) {
            listens.get(conn).add(new Listen(path, new HashSet<Object>((List<?>) message.get("q"))));
            send(conn, "a", "d", "p", pathString(path), "d", get(path));
        } else if ("n".equals(action)) {
            Object queries = new HashSet<Object>((List<?>) message.get("q"));
            Iterator<Listen> iter = listens.get(conn).iterator();
            while (iter.hasNext()) {
                Listen listen = iter.next();
                if (listen.path.equals(path) && listen.queries.equals(queries)) {
                    iter.remove();
                    break;
                }
            }
        } else if ("p".equals(action)) {
            root = set(root, path, 0, message.get("d"));
            for (Map.Entry<WebSocket, List<Listen>> entry : listens.entrySet()) {
                for (Listen listen : entry.getValue()) {
                    if (contains(listen.path, path) || contains(path, listen.path)) {
                        send(entry.getKey(), "a", "d", "p", pathString(listen.path), "d", get(listen.path));
                    }
                }
            }
        }
        send(conn, "r", number, "s", "ok");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (lock) {
            listens.put(conn, new ArrayList<Listen>());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (lock) {
            listens.remove(conn);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("Stand-in server: " + ex);
    }

    @Override
    public void onStart() {
        writeDemands.schedule(new TimerTask() {
            @Override
            public void run() {
                for (WebSocket conn : getConnections()) {
                    if (conn.hasBufferedData()) {
                        onWriteDemand(conn);
                    }
                }
            }
        }, WRITE_DEMAND_PERIOD_MS, WRITE_DEMAND_PERIOD_MS);
        started.countDown();
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        writeDemands.cancel();
        super.stop(timeout, closeMessage);
    }
}
