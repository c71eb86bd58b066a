/*
 * Builds structured log records: LoggerFacade, reached through the static instance, takes a
 * message and an optional key-value payload at one of four levels. It adds timestamps, level,
 * user, app version and device details, turns the map into JSON with Gson and prints it to
 * standard output. When init has created a sink, each record is also handed to it. All state lives
 * in static fields, so a userId or appVersion set once applies to every later record.
 */
package com.obrorix.realtime.core;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Logger {
    public static final LoggerFacade instance = new LoggerFacade(null);
    /**
     * Uses the same pattern as localFormat; init switches this one to UTC, so records logged
     * before init carry loggedAt in the default zone.
     */
    private static final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    private static final SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", new Locale("en", "US", "POSIX"));
    /**
     * HTML escaping is off, so characters such as < and = in payload values stay literal in the
     * JSON.
     */
    private static final com.google.gson.Gson gson = ((new com.google.gson.GsonBuilder()).disableHtmlEscaping()).create();
    private static String logToken = "YOUR_LOG_TOKEN";
    private static com.b.a.a_2 sink;
    private static String appVersion;
    private static String userId;

    public static final class LoggerFacade {
        public final String getUserId() {
            return Logger.getUserId();
        }

        /**
         * Null is accepted and leaves userId out of later records.
         */
        public final void setUserId(String value) {
            Logger.setUserId(value);
        }

        public final String getAppVersion() {
            return Logger.getAppVersion();
        }

        /**
         * Unlike setUserId, null is rejected here; the static initializer starts the version as an
         * empty string.
         */
        public final void setAppVersion(String value) {
            Intrinsics.checkParameterIsNotNull(value, "<set-?>");
            Logger.setAppVersion(value);
        }

        /**
         * Setup runs only once: enabled is set before the sink is built, so later calls return at
         * once even when sink creation ended in an IOException, which leaves sink null and records
         * only printed.
         */
        public final void init(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            if (Logger.isEnabled()) {
                return;
            }

            Logger.setEnabled(true);
            Logger.getUtcFormat().setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // keeps the IOException handler valid for the compiler
                if (false) {
                    throw (IOException) null;
                }
                Logger.setSink(com.b.a.a_2.a(context, false, false, false, null, 0, Logger.getLogToken(), true));
            } catch (IOException e) {

            }
        }

        private LoggerFacade() {}

        public /* synthetic */ LoggerFacade(DefaultConstructorMarker marker) {
            this();
        }

        public final void debug(String message, Map<String, ?> pl) {
            Intrinsics.checkParameterIsNotNull(message, "message");
            log(message, LogLevel.debug, pl);
        }

        /**
         * Lets callers omit the payload: when bit 2 of n is set, pl is replaced by null, so
         * info(f, "x", m, 2, null) logs "x" with no payload.
         */
        public static void info(LoggerFacade loggerFacade, String message, Map pl, int n, Object unused){
            loggerFacade.info(message, (n & 2) != 0 ? null : pl);
        }

        public final void info(String message, Map<String, ?> pl) {
            Intrinsics.checkParameterIsNotNull(message, "message");
            log(message, LogLevel.info, pl);
        }

        /**
         * Same mask rule as the info helper above.
         */
        public static void warn(LoggerFacade loggerFacade, String message, Map pl, int n, Object unused){
            loggerFacade.warn(message, (n & 2) != 0 ? null : pl);
        }

        public final void warn(String message, Map<String, ?> pl){
            Intrinsics.checkParameterIsNotNull(message, "message");
            log(message, LogLevel.warn, pl);
        }

        public final void error(String message, Map<String, ?> pl){
            Intrinsics.checkParameterIsNotNull(message, "message");
            log(message, LogLevel.error, pl);
        }

        /**
         * Copies the payload into a LinkedHashMap first, so its entries come before the fixed
         * fields in the JSON; a payload key matching a fixed field, such as msg, keeps its
         * position but takes the fixed value.
         */
        private final void log(String message, LogLevel level, Map<String, ?> pl) {
            Date date = new Date();
            String utcDateString = getUtcFormat().format(date);
            String localTimeString = getLocalFormat().format(date);
            Map params = new LinkedHashMap();
            if (pl != null) {
                params.putAll(pl);
            }

            Intrinsics.checkExpressionValueIsNotNull(utcDateString, "loggedAt");
            params.put("loggedAt", utcDateString);
            Intrinsics.checkExpressionValueIsNotNull(localTimeString, "localTime");
            params.put("localTime", localTimeString);
            params.put("level", level.getLabel());
            String userId = this.getUserId();
            if (userId != null) {
                params.put("userId", userId);
            }

            params.put("appVersion", this.getAppVersion());
            params.put("platform", "Android");
            // osVersion is the numeric SDK level, while model joins brand, device, manufacturer,
            // model, release and SDK level with colons.
            params.put("osVersion", android.os.Build.VERSION.SDK_INT);
            params.put("model",
                    Build.BRAND + ":" + Build.DEVICE + ":" + Build.MANUFACTURER + ":" + Build.MODEL + ":"
                    + Build.VERSION.RELEASE + ":" + Build.VERSION.SDK_INT);
            params.put("msg", message);

            // Serialization and the sink call share one try block, so a failure in either prints
            // the error line instead of reaching the caller.
            try {
                String json = Logger.getGson().toJson(params);
                System.out.println("[LELog] [" + level.getLabel() + "] \u2022\u2022\u2022 " + json);
                com.b.a.a_2 sink = Logger.getSink();
                if (sink != null) {
                    sink.a(json);
                }
            } catch (Exception exception) {
                System.out.println("[LELog] json serialization error");
            }
        }
    }

    /**
     * getLabel supplies the upper-case text written to the level field and shown in the printed
     * prefix.
     */
    public enum LogLevel {
        debug,
        error,
        warn,
        info;

        LogLevel() {
        }

        public final String getLabel() {
            String label;
            switch (this) {
                case debug:
                    label = "DEBUG";
                    break;
                case error:
                    label = "ERROR";
                    break;
                case warn:
                    label = "WARN";
                    break;
                case info:
                    label = "INFO";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }

            return label;
        }
    }

    public static final boolean isEnabled() {
        return Logger.enabled;
    }

    public static final void setEnabled(boolean value) {
        enabled = value;
    }

    public static final SimpleDateFormat getUtcFormat() {
        return Logger.utcFormat;
    }

    public static final SimpleDateFormat getLocalFormat() {
        return localFormat;
    }

    public static final com.google.gson.Gson getGson() {
        return gson;
    }

    public static final String getLogToken() {
        return Logger.logToken;
    }

    public static final com.b.a.a_2 getSink() {
        return Logger.sink;
    }

    public static final void setSink(com.b.a.a_2 value) {
        Logger.sink = value;
    }

    public static final String getAppVersion() {
        return Logger.appVersion;
    }

    public static final void setAppVersion(String value) {
        Logger.appVersion = value;
    }

    public static final String getUserId() {
        return userId;
    }

    public static final void setUserId(String value) {
        userId = value;
    }

    private static boolean enabled;

    static {
        Logger.logToken = "YOUR_LOG_TOKEN";
        Logger.appVersion = "";
    }
}
