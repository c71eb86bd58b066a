/*
 * Every public method writes to the platform log at its own priority and then hands the same text
 * to the static listener through forward. Aliases such as info, warn and exception only delegate,
 * so they are reported under the type of the method they call. The listener is called
 * synchronously on the caller's thread, after the platform log has been written.
 */
package com.obrorix.empalink;

import android.util.Log;

/**
 * The SDK's log: each message goes to android.util.Log and then to the listener, if one is set.
 */
public final class EmpaLog {

    public enum LogMessageType {
        kLogMessageTypeLog,
        kLogMessageTypeDebug,
        kLogMessageTypeWarning,
        kLogMessageTypeError
    }

    public interface LogListener {
        void onLogMessage(String tag, String log, LogMessageType type);
    }

    /**
     * Static and unsynchronized; setting it to null stops forwarding, and only one listener can be
     * set at a time.
     */
    public static LogListener logListener;

    private EmpaLog() {}

    public static void log(String tag, String message) {
        Log.i(tag, message);
        forward(tag, message, LogMessageType.kLogMessageTypeLog);
    }

    public static void info(String tag, String message) {
        log(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
        forward(tag, message, LogMessageType.kLogMessageTypeDebug);
    }

    public static void debug(String tag, String message, Throwable error) {
        Log.d(tag, message, error);
        // The listener gets the message and the throwable's toString joined by a bullet; the stack
        // trace reaches only the platform log.
        forward(tag, message + " \u2022 " + error, LogMessageType.kLogMessageTypeDebug);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
        forward(tag, message, LogMessageType.kLogMessageTypeWarning);
    }

    public static void warn(String tag, String message) {
        warning(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
        forward(tag, message, LogMessageType.kLogMessageTypeError);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
        forward(tag, message + " \u2022 " + error, LogMessageType.kLogMessageTypeError);
    }

    public static void exception(String tag, String message, Throwable error) {
        error(tag, message, error);
    }

    private static void forward(String tag, String message, LogMessageType type) {
        // The field is read into a local once, so a listener cleared by another thread between the
        // check and the call cannot cause a NullPointerException.
        LogListener listener = logListener;
        if (listener != null) {
            listener.onLogMessage(tag, message, type);
        }
    }
}
