/*
 * Receives log lines with a level, a tag, a message and a millisecond timestamp.
 */
package com.firebase.client;

public interface Logger {

    public static enum Level {
        DEBUG,
        INFO,
        ERROR
    }

    public void onLogMessage(Level level, String tag, String message, long msTimestamp);
}
