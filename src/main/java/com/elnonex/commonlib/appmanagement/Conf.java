/*
 * Exposes fixed build values through static getters. The private constants are compile-time
 * values, so changing them takes a rebuild, while the two public fields can be reassigned at run
 * time.
 */
package com.elnonex.commonlib.appmanagement;

/**
 * Build-time settings of the application.
 */
public class Conf {
    /**
     * Off: the licence number sent at sign-up is licenseNumber, which no build sets.
     */
    public static boolean isUseElnonexLicenseNumber = false;
    public static String licenseNumber = null;

    private static final int OPER_CODE = 1;
    private static final boolean SHOW_SYNC_STATUS = false;

    public static int getOperCode() {
        return OPER_CODE;
    }

    public static boolean isShowSyncStatus() {
        return SHOW_SYNC_STATUS;
    }
}
