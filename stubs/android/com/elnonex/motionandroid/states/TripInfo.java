/*
 * Stand-in for the motion library's trip state (the library is not available here). No household
 * car is ever seen, so there is nothing to keep when a trip ends and the latest car stays null.
 */
package com.elnonex.motionandroid.states;

public class TripInfo {
    public static void setLatestParams() {
    }

    public static String getLatestHouseholdCarMacAddr() {
        return null;
    }
}
