/*
 * Each level method builds its text with text() and passes the first Throwable found by cause() to
 * the matching android.util.Log call, all under one fixed tag.
 */
package com.elnonex.commonlib.utils;

import android.util.Log;

import java.util.Locale;

/**
 * Log front end over android.util.Log. A first argument holding '%' is a format for the rest,
 * unless the only other argument is a Throwable (L.e(e.getMessage(), e), whose message may hold
 * '%'); otherwise the arguments follow it separated by spaces, so L.d(TAG, text),
 * L.d("fmt %d", x) and L.e(e.getMessage(), e) log their whole text. A Throwable among the
 * arguments logs its trace.
 */
public final class L {
    private static final String TAG = "elnonex";

    private L() {
    }

    /**
     * Returns only the simple class name. Passed as the first argument to a level method, it
     * prefixes the text instead of acting as the log tag.
     */
    public static String getClassLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void d(String msg, Object... args) {
        Log.d(TAG, text(msg, args), cause(args));
    }

    public static void i(String msg, Object... args) {
        Log.i(TAG, text(msg, args), cause(args));
    }

    public static void w(String msg, Object... args) {
        Log.w(TAG, text(msg, args), cause(args));
    }

    public static void e(String msg, Object... args) {
        Log.e(TAG, text(msg, args), cause(args));
    }

    /**
     * Logs the throwable's toString as the message, plus its trace.
     */
    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    /**
     * Unlike the other methods, this logs under the caller's tag and takes no arguments or
     * throwable. A null msg is logged as the text null.
     */
    public static void dt(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    private static String text(String msg, Object[] args) {
        if (args.length == 0) {
            return String.valueOf(msg);
        }
        // Example: L.e("bad 50%", e) has a single Throwable argument, so the text is not treated
        // as a format, and the result is "bad 50% " followed by e's toString. Locale.US keeps
        // formatted decimals with a dot.
        if (msg != null && msg.indexOf('%') >= 0 && !(args.length == 1 && args[0] instanceof Throwable)) {
            return String.format(Locale.US, msg, args);
        }
        // Any Throwable is appended here too, so its toString appears in the text as well as in
        // its trace.
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        for (Object arg : args) {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }

    /**
     * Only the first Throwable reaches Log; later ones appear only as text. A null result logs no
     * trace.
     */
    private static Throwable cause(Object[] args) {
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                return (Throwable) arg;
            }
        }
        return null;
    }
}
