/*
 * Sends log output to android.util.Log by reflection, so this class compiles without the Android
 * library. The constructor looks up Log's static d, i and e methods once. debug, info and error
 * then invoke them with the tag and text. When an invoke fails, the failure goes to the inherited
 * DefaultLogger error output under the tag LOGGER.
 */
package com.firebase.client.utilities;

import com.firebase.client.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class AndroidLogger extends DefaultLogger {

  private Method androidDebug;
  private Method androidInfo;
  private Method androidError;

  public AndroidLogger(Logger.Level level, List<String> enabledComponents) throws ClassNotFoundException, NoSuchMethodException {
    super(level, enabledComponents);
    // Throws ClassNotFoundException where android.util.Log is absent, and NoSuchMethodException if
    // a (String, String) method is missing.
    Class androidLogClass = Class.forName("android.util.Log");
    this.androidDebug = androidLogClass.getMethod("d", String.class, String.class);
    this.androidInfo = androidLogClass.getMethod("i", String.class, String.class);
    this.androidError = androidLogClass.getMethod("e", String.class, String.class);
  }

  /**
   * Returns the text without level or timestamp; the tag goes to Log as its own argument.
   */
  @Override
  protected String buildLogMessage(Logger.Level level, String tag, String message, long msTimestamp) {
    return message;
  }

  @Override
  protected void error(String tag, String toLog) {
    try {
      // The target is null because Log's methods are static.
      this.androidError.invoke(null, tag, toLog);
    } catch (IllegalAccessException e) {
      super.error("LOGGER", "Failed to log error message: " + e.toString());
    } catch (InvocationTargetException e) {
      super.error("LOGGER", "Failed to log error message: " + e.toString());
    }
  }

  @Override
  protected void info(String tag, String toLog) {
    try {
      this.androidInfo.invoke(null, tag, toLog);
    } catch (IllegalAccessException e) {
      super.error("LOGGER", "Failed to log info message: " + e.toString());
    } catch (InvocationTargetException e) {
      super.error("LOGGER", "Failed to log info message: " + e.toString());
    }
  }

  @Override
  protected void debug(String tag, String toLog) {
    try {
      this.androidDebug.invoke(null, tag, toLog);
    } catch (IllegalAccessException e) {
      super.error("LOGGER", "Failed to log debug message: " + e.toString());
    } catch (InvocationTargetException e) {
      super.error("LOGGER", "Failed to log debug message: " + e.toString());
    }
  }
}
