/*
 * Acts as the Application. In onCreate it registers itself with UIlib, then builds the job
 * manager, the trip-server service and the client before any screen runs. Sign-up details,
 * confirmation and a generated device id live in the private signup preferences. Trip-server calls
 * return an empty list or false on failure instead of null.
 */
package com.elnonex.view.activities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.elnonex.client.ClientOper;
import com.elnonex.client.RideMarksService;
import com.elnonex.commonlib.utils.Acra;
import com.elnonex.commonlib.utils.L;
import com.elnonex.motioncommon.AppIf;
import com.elnonex.view.R;
import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.models.CallResponse;
import com.elnonex.view.models.ParkingSpot;
import com.elnonex.view.models.Trip;
import com.elnonex.view.models.TripDetails;
import com.elnonex.view.tripcom.TripScore;
import com.elnonex.view.utils.JobSerializer;
import com.elnonex.view.utils.UUIDGenerator;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * The application: registers itself as the MainCallback and builds the job queue, the trip
 * server's service and the client thread. Sign-up state is kept in SharedPreferences.
 */
public class MainCallbackImpl extends Application implements MainCallback {
    /**
     * The stored sign-up details are read back as the application number.
     */
    private static final String KEY_DETAILS = "details";
    private static final String KEY_CONFIRMED = "confirmed";
    private static final String KEY_UNIQUE_ID = "uniqueId";

    private SharedPreferences signup;
    private JobManager jobManager;
    private RideMarksService rideMarksService;
    /**
     * One OkHttpClient serves both the Retrofit service and the direct calls below, so they share
     * its connection pool.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first, so any code that reaches UIlib.get() during the following steps finds
        // this instance.
        UIlib.register(this);
        signup = getSharedPreferences("signup", MODE_PRIVATE);
        TripScore.init();
        // JobSerializer decides how queued jobs are saved and restored by the job queue.
        jobManager = new JobManager(this, new Configuration.Builder(this).jobSerializer(new JobSerializer()).build());
        rideMarksService = new RestAdapter.Builder()
                .setEndpoint(RideMarksService.ENDPOINT)
                .setClient(new OkClient(httpClient))
                .build()
                .create(RideMarksService.class);
        // The AppIf constructor publishes itself, so the result needs no field.
        new AppIf(new ClientOper(this));
    }

    @Override
    public JobManager getJobManager() {
        return jobManager;
    }

    @Override
    public String getAppNumber() {
        return signup.getString(KEY_DETAILS, null);
    }

    /**
     * Example: "12345" gives 12345. An absent value also lands in the catch, because
     * Long.valueOf(null) throws NumberFormatException, so it gives null as well.
     */
    @Override
    public Long getApplicationNumber() {
        try {
            return Long.valueOf(getAppNumber());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean isSignupStarted() {
        // Counts as started once details are stored, whether or not sign-up was confirmed.
        return getAppNumber() != null;
    }

    @Override
    public boolean isSignupConfirmed() {
        return signup.getBoolean(KEY_CONFIRMED, false);
    }

    @Override
    public void setSignupStarted(String details, String token, String signupKey, String driverId, boolean manualTripDetection) {
        // Stores token, signupKey, driverId and manualTripDetection under literal keys that
        // nothing in this class reads back. commit writes before returning.
        signup.edit().putString(KEY_DETAILS, details).putString("token", token).putString("signupKey", signupKey)
                .putString("driverId", driverId).putBoolean("manualTripDetection", manualTripDetection).commit();
    }

    @Override
    public void setSignupConfirmed() {
        signup.edit().putBoolean(KEY_CONFIRMED, true).commit();
    }

    @Override
    public String getUniqueId() {
        // Generated on first use and persisted, so the id stays the same across restarts until the
        // preferences are cleared.
        String id = signup.getString(KEY_UNIQUE_ID, null);
        if (id == null) {
            id = UUIDGenerator.nextString();
            signup.edit().putString(KEY_UNIQUE_ID, id).commit();
        }
        return id;
    }

    @Override
    public String getPhoneNumber() {
        try {
            // getLine1Number may give null or an empty string. A missing phone permission raises
            // SecurityException, which is logged and turned into null.
            return ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException e) {
            L.e(e);
            return null;
        }
    }

    @Override
    public void launchSignupMsg(int code) {
        // Example: code 4 selects signup_confirm_failed, code 8 selects signup_start_failed, and
        // any other code selects signup_not_confirmed.
        final int text = code == 4 ? R.string.signup_confirm_failed
                : code == 8 ? R.string.signup_start_failed : R.string.signup_not_confirmed;
        // Posted to the main looper because callers may run on a background thread, and the Toast
        // is shown on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainCallbackImpl.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public Response sendPostData(Request request) throws IOException {
        // Blocks until the response arrives. Android forbids network calls on the main thread, so
        // callers must run this elsewhere.
        return httpClient.newCall(request).execute();
    }

    @Override
    public String fetchUrlAsString(String url) throws IOException {
        Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
        // A non-2xx status gives null. Transport errors propagate as IOException, and the body is
        // read whole into memory.
        return response.isSuccessful() ? response.body().string() : null;
    }

    @Override
    public List<Trip> getTrips(Long applicationNumber, int from, int to) {
        // from and to go to the trip server unchanged.
        return detailsOrEmpty(rideMarksService.getTrips(applicationNumber, from, to));
    }

    @Override
    public List<ParkingSpot> getParkingSpots(Long applicationNumber, double lat, double lon, double distance, int time) {
        return detailsOrEmpty(rideMarksService.getParkingSpots(applicationNumber, lat, lon, distance, time));
    }

    private static <T> List<T> detailsOrEmpty(CallResponse<List<T>> response) {
        // Turns a failed call or missing details into an empty list, so callers never receive a
        // null list from these two methods.
        return response.isSuccess() && response.getDetails() != null ? response.getDetails() : Collections.<T>emptyList();
    }

    /**
     * The time zone is that of the route's first point.
     */
    @Override
    public Boolean updateTripParams(Long applicationNumber, Long tripStartTime, GoogleMapServices.Direction direction) throws IOException {
        GoogleMapServices.Timezone zone = null;
        // Without route points no zone is looked up, and both the zone id and the offset are sent
        // as null.
        if (direction != null && direction.points != null && !direction.points.isEmpty()) {
            zone = GoogleMapServices.get().getTimezone(direction.points.get(0).first, direction.points.get(0).second);
        }
        // The offset is narrowed to long. Only the server's success flag is returned; the zone
        // lookup's IOException propagates to the caller.
        return rideMarksService.updateTripParams(applicationNumber, tripStartTime,
                zone == null ? null : zone.id, zone == null ? null : (long) zone.offset, direction).isSuccess();
    }

    @Override
    public Boolean updateTripInfo(Long applicationNumber, Long tripStartTime, TripDetails tripDetails) {
        return rideMarksService.updateTripInfo(applicationNumber, tripStartTime, tripDetails).isSuccess();
    }

    @Override
    public Location getCurrentLocation() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Prefers the last GPS fix and falls back to the network provider. Both may be null, and
        // so is the result then.
        return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The PIN is kept only when it is exactly four digits.
     */
    @Override
    public void checkPin(Preference pinPreference) {
        pinPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // matches tests the whole string. Example: "1234" passes, while "123", "12345" and
                // "12a4" fail. Returning false keeps the previous value.
                boolean valid = newValue != null && newValue.toString().matches("\\d{4}");
                if (!valid) {
                    Toast.makeText(MainCallbackImpl.this, R.string.pin_invalid, Toast.LENGTH_SHORT).show();
                }
                return valid;
            }
        });
    }

    /**
     * Tells whether the installed package under this application's own name is this one.
     */
    @Override
    public void checkOrigApp(Context context) {
        boolean original;
        try {
            // R's package is this application's own package name, which is compared with the given
            // context's package.
            String name = R.class.getPackage().getName();
            original = name.equals(context.getPackageName())
                    && getPackageManager().getPackageInfo(name, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            original = false;
        }
        // Shows the result with the caller's context, so it must be called on a thread with a
        // looper.
        Toast.makeText(context, original ? R.string.orig_app : R.string.not_orig_app, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setAcra(boolean enabled) {
        Acra.setEnabled(enabled);
    }
}
