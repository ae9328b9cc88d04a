/*
 * Holds run-time flags and the auto-reply text as public static fields that any code reads and
 * writes directly. Nothing here synchronizes or persists them.
 */
package com.elnonex.commonlib.appmanagement;

/**
 * Run-time settings mirrored from the settings screen.
 */
public class ApConfig {
    public static boolean enableDemSettings = false;
    public static String respMsgToSend = null;
    public static boolean enableAutoReply = false;
    public static boolean isShowReminderScreen = false;
    public static boolean isForceReminder = false;
    public static boolean enablePlayText = false;
}
