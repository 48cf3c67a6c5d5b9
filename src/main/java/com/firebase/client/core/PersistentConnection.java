/*
 * Tracks every request by a number from one counter, in a map that keeps insertion order, so that
 * replay after a reconnect resends requests in the order they were made. Socket callbacks arrive
 * on the socket's thread and are handed to the run loop through a wrapper that drops events from
 * any socket other than the current one. An incoming message with "r" answers a stored request: a
 * put is forgotten and its listener is called, while a listen is kept so it is replayed. A message
 * with action "d" passes a path and data to Repo.onDataUpdate. Opening and closing are reported to
 * the Repo through onConnect and onDisconnect.
 */
package com.firebase.client.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.FirebaseException;
import com.firebase.client.core.view.QueryMap;
import com.firebase.client.core.view.QueryParams;
import com.firebase.client.utilities.LogWrapper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The one WebSocket to the server, at ws(s)://host:port/.ws?v=WIRE_PROTOCOL_VERSION, carrying JSON
 * text messages (the stand-in server in stubs/ describes them). Listens stay until unlisten and
 * puts until answered; all of them are sent, in their first order, each time a socket opens. A
 * socket that closes is opened again after RECONNECT_DELAY_MS. Everything but the socket's own
 * callbacks runs on the run loop.
 */
public class PersistentConnection {

    private static final long RECONNECT_DELAY_MS = 1000;

    /**
     * The stored message keeps its "r" number, so a replayed request has the same number and the
     * server's answer still finds this entry.
     */
    private static class OutstandingRequest {
        private final Map<String, Object> message;
        private final Firebase.CompletionListener onComplete;
        // The queries of a listen; null for a put.
        private final Set<QueryParams> params;

        private OutstandingRequest(Map<String, Object> message, Firebase.CompletionListener onComplete, Set<QueryParams> params) {
            this.message = message;
            this.onComplete = onComplete;
            this.params = params;
        }
    }

    private final URI uri;
    private final Repo repo;
    private final Context ctx;
    private final LogWrapper logger;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Insertion order matches request-number order, and the replay in onOpened depends on that
     * order.
     */
    private final Map<Long, OutstandingRequest> requests = new LinkedHashMap<Long, OutstandingRequest>();
    /**
     * This counter is shared by listens, puts and unlistens; unlisten numbers are never stored, so
     * answers to unlistens find no entry and are dropped.
     */
    private long nextRequestNumber = 0;
    private WebSocketClient socket;
    /**
     * True only between the open and the close of the current socket; while it is false,
     * sendRequest only stores a request and the next open sends it.
     */
    private boolean connected = false;

    PersistentConnection(String host, int port, boolean secure, Repo repo, Context ctx) {
        this.uri = URI.create((secure ? "wss" : "ws") + "://" + host + ":" + port + "/.ws?v="
                + Constants.WIRE_PROTOCOL_VERSION);
        this.repo = repo;
        this.ctx = ctx;
        this.logger = ctx.getLogger("PersistentConnection");
    }

    void open() {
        logger.debug("Connecting to " + uri);
        final WebSocketClient client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // Each callback is moved from the socket thread to the run loop, so the requests
                // map and the connection state are changed only on that one thread.
                runOnRunLoop(this, new Runnable() {
                    @Override
                    public void run() {
                        onOpened();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                runOnRunLoop(this, new Runnable() {
                    @Override
                    public void run() {
                        onMessageReceived(message);
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                runOnRunLoop(this, new Runnable() {
                    @Override
                    public void run() {
                        onClosed();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // Errors are only logged; reconnecting is driven by onClose.
                logger.debug("Socket error: " + e);
            }
        };
        // As a daemon, the socket thread does not keep the JVM running.
        client.setDaemon(true);
        // The field is set before connect, so this client's own callbacks pass the identity check
        // in runOnRunLoop.
        this.socket = client;
        client.connect();
    }

    // Drops what an old socket reports once a newer one has been made.
    private void runOnRunLoop(final WebSocketClient client, final Runnable runnable) {
        ctx.runOnRunLoop(new Runnable() {
            @Override
            public void run() {
                // For example, when socket A closes and socket B is opened after the delay, a late
                // message from A finds socket equal to B and is dropped.
                if (client == socket) {
                    runnable.run();
                }
            }
        });
    }

    private void onOpened() {
        logger.debug("Connected to " + uri);
        connected = true;
        repo.onConnect();
        // Every stored listen and unanswered put is resent with its original number, in the order
        // it was first made.
        for (OutstandingRequest request : requests.values()) {
            send(request.message);
        }
    }

    private void onClosed() {
        logger.debug("Connection closed, opening it again in " + RECONNECT_DELAY_MS + " ms");
        // onDisconnect is reported only after an open was seen, so a run of failed connection
        // attempts does not report a disconnect each time.
        if (connected) {
            connected = false;
            repo.onDisconnect();
        }
        // The new open replaces the socket field, so anything the closed socket reports later is
        // ignored.
        ctx.runOnRunLoop(new Runnable() {
            @Override
            public void run() {
                open();
            }
        }, RECONNECT_DELAY_MS);
    }

    @SuppressWarnings("unchecked")
    private void onMessageReceived(String text) {
        logger.debug("Received " + text);
        Map<String, Object> message;
        try {
            // Text that is not a JSON object fails here with an IOException and is skipped.
            message = mapper.readValue(text, Map.class);
        } catch (IOException e) {
            logger.error("Ignoring a message that is not JSON: " + text);
            return;
        }
        if (message.containsKey("r")) {
            // Jackson may parse the number as an Integer, and Integer 5 would not find the Long
            // key 5, so the number is converted to a long first.
            long number = ((Number) message.get("r")).longValue();
            OutstandingRequest request = requests.get(number);
            // An answer with no stored request is ignored, for example the answer to an unlisten.
            if (request == null) {
                return;
            }
            // A listen stays stored after its answer, so it is sent again on every reconnect until
            // unlisten removes it.
            if (request.params == null) {
                requests.remove(number);
            }
            String status = (String) message.get("s");
            // Any status other than "ok" becomes an error; a missing "s" gives a null status,
            // which becomes UNKNOWN_ERROR with the message "The server answered: null".
            FirebaseError error = "ok".equals(status) ? null : FirebaseError.fromStatus(status);
            if (request.onComplete != null) {
                // The listener receives a null reference; Repo.setValue's wrapper builds its own
                // reference for the caller.
                request.onComplete.onComplete(error, null);
            }
        } else if ("d".equals(message.get("a"))) {
            repo.onDataUpdate((String) message.get("p"), message.get("d"));
        }
    }

    public void listen(QueryMap queryMap, Firebase.CompletionListener onComplete) {
        // The params set is copied, so later changes to the QueryMap do not alter the stored set
        // that unlisten compares against.
        Set<QueryParams> params = new HashSet<QueryParams>(queryMap.getParamsSet());
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("a", "l");
        message.put("p", queryMap.getPath().toString());
        message.put("q", QueryParams.getQueryObjects(params));
        sendRequest(message, onComplete, params);
    }

    public void unlisten(String path, Set<QueryParams> params) {
        Iterator<OutstandingRequest> iter = requests.values().iterator();
        while (iter.hasNext()) {
            OutstandingRequest request = iter.next();
            // Only the first stored listen with an equal params set and the same path is removed.
            if (params.equals(request.params) && path.equals(request.message.get("p"))) {
                iter.remove();
                // The same path and query objects as the listen, so the server finds that listen.
                Map<String, Object> message = new HashMap<String, Object>(request.message);
                // The unlisten gets a fresh number but is never stored; when disconnected it is
                // not sent at all, because the listen it cancels is no longer replayed.
                message.put("r", nextRequestNumber++);
                message.put("a", "n");
                if (connected) {
                    send(message);
                }
                return;
            }
        }
    }

    void put(String path, Object data, Firebase.CompletionListener onComplete) {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("a", "p");
        message.put("p", path);
        message.put("d", data);
        sendRequest(message, onComplete, null);
    }

    private void sendRequest(Map<String, Object> message, Firebase.CompletionListener onComplete, Set<QueryParams> params) {
        // The request is stored before it is sent, so a request made while disconnected is sent
        // when the next socket opens.
        long number = nextRequestNumber++;
        message.put("r", number);
        requests.put(number, new OutstandingRequest(message, onComplete, params));
        if (connected) {
            send(message);
        }
    }

    private void send(Map<String, Object> message) {
        try {
            String text = mapper.writeValueAsString(message);
            logger.debug("Sending " + text);
            socket.send(text);
        } catch (JsonProcessingException e) {
            throw new FirebaseException("Cannot send a value as JSON: " + e.getMessage());
        } catch (WebsocketNotConnectedException e) {
            // The socket closed before the run loop heard of it; the request is sent on the next open.
        }
    }
}
