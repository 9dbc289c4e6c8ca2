/*
 * Keeps one process-wide log level and writes formatted messages to Log.i only when that level
 * allows it.
 */
package com.philips.codedlightcommon;

import android.util.Log;

/**
 * Coded light logging interface
 */
public class CodedLightLogger {

  /**
   * Starts at OFF, so nothing is logged until setLogLevel(INFO) is called.
   */
  private static LogLevel logLevel = LogLevel.OFF;

  public enum LogLevel {
    INFO(1),
    OFF(2);

    private final int VALUE;

    private LogLevel(int value) {
      VALUE = value;
    }

    public int getValue() {
      return VALUE;
    }

    public static LogLevel fromValue(int value) {
      for (LogLevel item: LogLevel.values()) {
        if (item.getValue() == value) {
          return item;
        }
      }
      throw new IllegalArgumentException();
    }
  }

  protected CodedLightLogger() {}

  public static LogLevel getLogLevel() {
    return logLevel;
  }

  public static void setLogLevel(LogLevel logLevel) {
    CodedLightLogger.logLevel = logLevel;
  }

  public static void infoPub(final String tag, final String format, final Object... args) {
    // Lower values are more verbose. At INFO, 1 <= 1 logs; at OFF, 2 <= 1 fails, so nothing is
    // formatted or written.
    if (logLevel.getValue() <= LogLevel.INFO.getValue()) {
      Log.i(tag, String.format(format, args));
    }
  }
}
