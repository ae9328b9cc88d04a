/*
 * Writes at error level under a fixed tag, with the trace on the line after the message, and
 * returns the same trace text so callers can reuse it.
 */
package com.elnonex.commonlib.utils;

import android.util.Log;

/**
 * Logs a throwable's stack trace under the given message and returns the trace.
 */
public class StackTraceLogger {
    public static String getStackTraceString(Throwable throwable, String msg) {
        String trace = Log.getStackTraceString(throwable);
        Log.e("StackTraceLogger", msg + "\n" + trace);
        return trace;
    }
}
