/*
 * A thin static front for android.util.Log. Each level method turns its message and arguments into
 * one string through format and writes it under the given tag. The Throwable variants log an empty
 * message with the stack trace. A bad pattern never throws; the raw message is logged instead.
 */
package com.lanrono.cpucooler.master;

import android.util.Log;

/**
 * The app's log lines, written to android.util.Log. A message with arguments is a
 * String.format pattern; without arguments it is written as given.
 */
public class Logger {

    public static void log(String tag, String message, Object... args) {
        Log.v(tag, format(message, args));
    }

    public static void log(String tag, Throwable e) {
        // Logs at verbose level with an empty message, so the stack trace is the whole content.
        Log.v(tag, "", e);
    }

    public static void debug(String tag, String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    public static void info(String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public static void warn(String tag, String message, Object... args) {
        Log.w(tag, format(message, args));
    }

    public static void logError(String tag, Throwable e) {
        Log.e(tag, "", e);
    }

    public static void logException(String tag, Throwable e) {
        // Same as logError, but at warn level.
        Log.w(tag, "", e);
    }

    private static String format(String message, Object[] args) {
        // With no arguments the message is not parsed, so a literal % is written as is; a null
        // message becomes the text "null".
        if (message == null || args == null || args.length == 0) {
            return String.valueOf(message);
        }
        try {
            return String.format(message, args);
        } catch (java.util.IllegalFormatException e) {
            // A log line never stops the caller.
            return message;
        }
    }
}
