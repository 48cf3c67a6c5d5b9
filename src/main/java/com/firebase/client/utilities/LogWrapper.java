/*
 * Stamps each message with its level, this wrapper's component as tag and the current time, then
 * hands it to the wrapped Logger, which filters it.
 */
package com.firebase.client.utilities;

import com.firebase.client.Logger;

/**
 * A logger for one component; the component is the tag of its lines.
 */
public class LogWrapper {

    private final Logger logger;
    private final String component;

    public LogWrapper(Logger logger, String component) {
        this.logger = logger;
        this.component = component;
    }

    public void debug(String message) {
        // The timestamp is taken at the call, not when the logger prints.
        logger.onLogMessage(Logger.Level.DEBUG, component, message, System.currentTimeMillis());
    }

    public void info(String message) {
        logger.onLogMessage(Logger.Level.INFO, component, message, System.currentTimeMillis());
    }

    public void error(String message) {
        logger.onLogMessage(Logger.Level.ERROR, component, message, System.currentTimeMillis());
    }
}
