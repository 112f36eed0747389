package com.applovin.mediation.adapters.obyr;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The adapter's trace log. Every ad load gets a trace id, and each event of that load is written
 * to Logcat under the adapter's tag, prefixed with the id.
 */
public final class ObyrDebug {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private ObyrDebug() {}

    /** A new trace id: the label and a process-wide sequence number, for example "Interstitial#3". */
    public static String newTrace(String label) {
        return label + "#" + SEQUENCE.incrementAndGet();
    }

    /** Whether the adapter's tag logs at DEBUG; gates the costly messages. */
    public static boolean isEnabled() {
        return Log.isLoggable(ObyrHttp.TAG, Log.DEBUG);
    }

    public static void event(String trace, String tag, String message) {
        event(trace, tag, message, null);
    }

    public static void event(String trace, String tag, String message, String detail) {
        ObyrHttp.logLong(prefix(trace) + tag + ": " + message + (detail != null ? "\n" + detail : ""));
    }

    public static void error(String trace, String message, Throwable throwable) {
        Log.w(ObyrHttp.TAG, prefix(trace) + "ERROR: " + message, throwable);
    }

    /** Whole milliseconds since startNanos, a System.nanoTime() reading. */
    public static long elapsed(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000L;
    }

    private static String prefix(String trace) {
        return trace != null ? "[" + trace + "] " : "";
    }
}
