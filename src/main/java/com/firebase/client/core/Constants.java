/*
 * Shared constants: the wire-protocol version string, the names used under the ".info" path, and
 * the five event kinds that listener containers test against.
 */
package com.firebase.client.core;

public class Constants {
    public static final String WIRE_PROTOCOL_VERSION = "5";

    public static final String DOT_INFO = ".info";
    public static final String DOT_INFO_CONNECTED = "connected";
    public static final String DOT_INFO_AUTHENTICATED = "authenticated";
    public static final String DOT_INFO_SERVERTIME_OFFSET = "serverTimeOffset";

    public enum EventType {
        CHILD_ADDED,
        CHILD_REMOVED,
        CHILD_CHANGED,
        CHILD_MOVED,
        VALUE,
    }
}
