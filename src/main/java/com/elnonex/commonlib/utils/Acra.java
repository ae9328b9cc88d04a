/*
 * Reporting only logs through StackTraceLogger and ignores the trace it returns.
 */
package com.elnonex.commonlib.utils;

/**
 * Error reporting switch: while enabled, reported errors are logged with their trace.
 */
public class Acra {
    /**
     * Volatile, so a change made through setAcra on one thread is seen by reportError on others.
     * It starts enabled.
     */
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void reportError(Throwable throwable) {
        if (enabled) {
            StackTraceLogger.getStackTraceString(throwable, "Acra report");
        }
    }
}
