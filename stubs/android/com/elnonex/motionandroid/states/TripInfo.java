/* Stand-in for the motion library's trip state (the library is not available here). */
package com.elnonex.motionandroid.states;

/**
 * The household car seen during the current trip becomes the latest one when the trip ends. No
 * car is seen here, so it stays null.
 */
public class TripInfo {
    private static String currentHouseholdCarMacAddr;
    private static String latestHouseholdCarMacAddr;

    public static void setLatestParams() {
        latestHouseholdCarMacAddr = currentHouseholdCarMacAddr;
    }

    public static String getLatestHouseholdCarMacAddr() {
        return latestHouseholdCarMacAddr;
    }
}
