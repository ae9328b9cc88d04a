/*
 * Each mask constant carries a public mutable log flag, shared process-wide, that starts true and
 * can be switched off at run time.
 */
package com.elnonex.commonlib.utils;

/**
 * Switches for groups of log messages.
 */
public class LogMsg {
    public enum Mask {
        ErrorMsg, Client, UnfrequentMsg;

        public boolean log = true;
    }
}
