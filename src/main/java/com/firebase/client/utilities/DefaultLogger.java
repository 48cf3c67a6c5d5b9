/*
 * A Logger that writes each accepted line to standard error for errors and to standard output
 * otherwise. onLogMessage first filters by level and by component, then formats the line with
 * buildLogMessage and sends it to the method for its level. Subclasses can override those methods
 * to route lines elsewhere.
 */
package com.firebase.client.utilities;

import com.firebase.client.Logger;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Logs to standard output, and errors to standard error. Lines below the level are skipped, and so
 * are the debug lines of components that are not enabled (null enables all).
 */
public class DefaultLogger implements Logger {

  private final Logger.Level minLevel;
  private final Set<String> enabledComponents;

  public DefaultLogger(Logger.Level level, List<String> enabledComponents) {
    this.minLevel = level;
    // The list is copied into a set, so later changes to the caller's list have no effect and
    // lookups are by hash.
    this.enabledComponents = enabledComponents == null ? null : new HashSet<String>(enabledComponents);
  }

  @Override
  public void onLogMessage(Logger.Level level, String tag, String message, long msTimestamp) {
    // Levels compare by their declaration order in Logger.Level; any level declared before
    // minLevel is dropped.
    if (level.ordinal() < minLevel.ordinal()) {
      return;
    }
    // The component filter applies to debug lines only; info and error lines pass whatever their
    // tag.
    if (level == Logger.Level.DEBUG && enabledComponents != null && !enabledComponents.contains(tag)) {
      return;
    }
    String toLog = buildLogMessage(level, tag, message, msTimestamp);
    switch (level) {
      case ERROR:
        error(tag, toLog);
        break;
      case INFO:
        info(tag, toLog);
        break;
      case DEBUG:
        debug(tag, toLog);
        break;
    }
  }

  protected String buildLogMessage(Logger.Level level, String tag, String message, long msTimestamp) {
    // Date.toString renders the timestamp in the JVM's default time zone.
    return new Date(msTimestamp).toString() + " [" + level + "] " + tag + ": " + message;
  }

  protected void error(String tag, String toLog) {
    System.err.println(toLog);
  }

  protected void info(String tag, String toLog) {
    System.out.println(toLog);
  }

  protected void debug(String tag, String toLog) {
    System.out.println(toLog);
  }
}
