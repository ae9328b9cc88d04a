/*
 * Holds the fields Gson fills from a server reply: a success flag, message and detail strings, and
 * signup results.
 */
package com.elnonex.client;

public class CallResponse {

    public boolean successful;
    public String message;
    public String details;
    public String subDetails;
    public String token;
    public String signupKey;

    public String driverId;
    public boolean manualTripDetection;

    public String getDetails() {
        return details;
    }
}
