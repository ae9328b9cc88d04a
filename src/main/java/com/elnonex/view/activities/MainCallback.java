/*
 * Lists the services the application provides to screens, jobs and the client. MainCallbackImpl
 * implements every method, and UIlib.get() hands out that instance. Network and trip-server
 * methods block, so callers run them off the main thread.
 */
package com.elnonex.view.activities;

import android.content.Context;
import android.location.Location;
import android.preference.Preference;

import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.models.ParkingSpot;
import com.elnonex.view.models.Trip;
import com.elnonex.view.models.TripDetails;
import com.path.android.jobqueue.JobManager;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;

/**
 * What the screens, jobs and client ask of the application, through UIlib.get().
 */
public interface MainCallback {
    Context getApplicationContext();

    JobManager getJobManager();

    String getAppNumber();

    /**
     * In MainCallbackImpl this is the numeric form of getAppNumber, and it is null when that value
     * is absent or not a number.
     */
    Long getApplicationNumber();

    boolean isSignupStarted();

    boolean isSignupConfirmed();

    /**
     * In MainCallbackImpl, details is stored as the value that getAppNumber returns afterward.
     */
    void setSignupStarted(String details, String token, String signupKey, String driverId, boolean manualTripDetection);

    void setSignupConfirmed();

    String getUniqueId();

    String getPhoneNumber();

    /**
     * In MainCallbackImpl, code 4 and code 8 each choose their own failure text, and every other
     * code shows the not-confirmed text.
     */
    void launchSignupMsg(int code);

    Response sendPostData(Request request) throws IOException;

    String fetchUrlAsString(String url) throws IOException;

    List<Trip> getTrips(Long applicationNumber, int from, int to);

    /**
     * The implementation passes every argument unchanged to the trip server's parking-spot query.
     */
    List<ParkingSpot> getParkingSpots(Long applicationNumber, double lat, double lon, double distance, int time);

    Boolean updateTripParams(Long applicationNumber, Long tripStartTime, GoogleMapServices.Direction direction) throws IOException;

    Boolean updateTripInfo(Long applicationNumber, Long tripStartTime, TripDetails tripDetails);

    Location getCurrentLocation();

    void checkPin(Preference pinPreference);

    void checkOrigApp(Context context);

    void setAcra(boolean enabled);
}
