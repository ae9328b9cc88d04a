/*
 * Checks route loading for stored trips. The queued direction job variants store a route, fill
 * addresses, timezone and status, and report confidence back to the user's trip list. A used-up
 * daily quota ends with a toast, too few fixes mark the trip INVALID, and a queued job survives
 * JobSerializer intact. Jobs run on the JobManager from UIlib, so most checks poll the database
 * through TripManager.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.Pair;

import com.elnonex.postprocess.gen.TransportationParams;
import com.elnonex.postprocess.gen.TransportationResult;
import com.elnonex.postprocess.gen.TransportationType;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.jobs.LoadDirectionsJob;
import com.elnonex.view.jobs.LoadDirectionsJob2;
import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.geo.Transportation;
import com.elnonex.view.jobs.LoadDirectionsJobByGeoLibrary;
import com.elnonex.view.jobs.LoadDirectionsJobByGeoLibrary2;
import com.elnonex.view.jobs.SelectJob;
import com.elnonex.view.models.Trip;
import com.elnonex.view.utils.JobSerializer;
import com.google.gson.Gson;
import com.path.android.jobqueue.JobManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteTest extends AppHarness {
    private static final long START = 1700000000000L;
    private static final double[][] ROUTE = {{37.3894, -122.0819}, {37.3600, -122.0500}, {37.3318, -122.0312}};

    /**
     * Reloads by id because jobs update the stored row, not the caller's Trip object.
     */
    private static boolean hasDirection(Trip trip) {
        return TripManager.get().getDirection(TripManager.get().load(trip.getId())) != null;
    }

    @Test
    public void directionJobStoresTheRouteAndReportsParamsAndTransport() throws Exception {
        signedUp("1313");
        // Called with the same user and START as the stored trip. The wait below expects the first
        // trip listed for 1313 to gain directions and a confidence.
        SyncTest.recordElsewhere("1313", START);
        Trip trip = storedTrip(START, Trip.Status.PROCESSING.ordinal(), ROUTE);
        // Starts the job from the trip's road event points, with TransportationParams of 0 and
        // NONE.
        SelectJob.startDirectionJob(trip, TripManager.get().getRoadEventPoints(trip),
                new TransportationParams(0, TransportationType.NONE));
        waitFor(() -> {
            List<Trip> trips = UIlib.get().getTrips(1313L, 0, 10);
            return trips.get(0).getDirections() != null && trips.get(0).getConfidence() != null;
        });
        Trip stored = TripManager.get().load(trip.getId());
        // The job moves the trip from PROCESSING to COMPLETED and fills in the route's start
        // address.
        assertEquals(Trip.Status.COMPLETED.ordinal(), stored.getStatus());
        assertEquals("500 Castro St, Mountain View, CA 94041, USA", stored.getStrtAddr());
        Trip reported = UIlib.get().getTrips(1313L, 0, 10).get(0);
        // The reported trip carries the route's timezone and a confidence of exactly 1.0.
        assertEquals("America/Los_Angeles", reported.getTimezone());
        assertEquals(1.0, reported.getConfidence(), 0);
    }

    @Test
    public void queuedRouteVariantsStoreADirection() throws Exception {
        signedUp("1314");
        Trip first = storedTrip(START, Trip.Status.PROCESSING.ordinal(), ROUTE);
        Trip second = storedTrip(START + 1000000, Trip.Status.PROCESSING.ordinal(), ROUTE);
        Trip third = storedTrip(START + 2000000, Trip.Status.PROCESSING.ordinal(), ROUTE);
        JobManager jobs = UIlib.get().getJobManager();
        // Each variant takes a different input from TripManager: locations, points or road event
        // points.
        jobs.addJob(new LoadDirectionsJob(first.getId(), TripManager.get().getLocations(first)));
        jobs.addJob(new LoadDirectionsJob2(second.getId(), TripManager.get().getPoints(second)));
        jobs.addJob(new LoadDirectionsJobByGeoLibrary(third.getId(), TripManager.get().getRoadEventPoints(third)));
        // All three must store a direction, and no order between the jobs is assumed.
        waitFor(() -> hasDirection(first) && hasDirection(second) && hasDirection(third));
        assertNotNull(TripManager.get().load(first.getId()).getEndAddr());
        assertEquals(Trip.Status.COMPLETED.ordinal(), TripManager.get().load(third.getId()).getStatus());
    }

    @Test
    public void usedUpDailyQuotaEndsTheJobWithAToast() throws Exception {
        signedUp("1315");
        Trip trip = storedTrip(START, Trip.Status.PROCESSING.ordinal(), ROUTE);
        System.setProperty("maps.daily.quota", "0");
        try {
            startMain();
            String expired = RuntimeEnvironment.getApplication().getString(R.string.daily_quota_expired);
            // the map client retries a query limit for a minute before it gives up
            waitFor(150, () -> expired.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.clearProperty("maps.daily.quota");
        }
        // Failure leaves the trip in PROCESSING rather than INVALID.
        assertEquals(Trip.Status.PROCESSING.ordinal(), TripManager.get().load(trip.getId()).getStatus());
    }

    @Test
    public void directionSetsPartialOrInvalidStatus() throws Exception {
        // The third fix at 0,0 is what separates this trip from the COMPLETED case below, which
        // has three real fixes.
        Trip partial = storedTrip(START, Trip.Status.PROCESSING.ordinal(), ROUTE[0], ROUTE[1], new double[]{0, 0});
        GoogleMapServices.Direction direction = new GoogleMapServices.Direction("A", "B", 5000, 400,
                Arrays.asList(new Pair<>(ROUTE[0][0], ROUTE[0][1]), new Pair<>(ROUTE[1][0], ROUTE[1][1])));
        assertEquals(Trip.Status.PARTIAL.ordinal(), TripManager.get().setDirection(partial, direction).getStatus());
        Trip whole = storedTrip(START + 1000000, Trip.Status.PROCESSING.ordinal(), ROUTE);
        assertEquals(Trip.Status.COMPLETED.ordinal(), TripManager.get().setDirection(whole, direction).getStatus());
        // A null direction marks the trip INVALID.
        assertEquals(Trip.Status.INVALID.ordinal(), TripManager.get().setDirection(whole, null).getStatus());
    }

    @Test
    public void routeJobWithoutTwoFixesMarksTheTripInvalidAndQueuesNothing() throws Throwable {
        signedUp("1316");
        Trip trip = storedTrip(START, Trip.Status.PROCESSING.ordinal(), new double[]{0, 0}, new double[]{0, 0});
        JobManager jobs = UIlib.get().getJobManager();
        // Stopping the manager keeps the count from changing as jobs run, so the comparison shows
        // that onRun added none.
        jobs.stop();
        int queued = jobs.count();
        // onRun runs on the test thread, so the status can be checked without waiting.
        new LoadDirectionsJobByGeoLibrary(trip.getId(), TripManager.get().getRoadEventPoints(trip)).onRun();
        assertEquals(Trip.Status.INVALID.ordinal(), TripManager.get().load(trip.getId()).getStatus());
        assertEquals(queued, jobs.count());

        // With no points and null inputs, the transport type comes back as CAR.
        TransportationResult transport = new Transportation(GoogleMapServices.get(),
                new TransportationParams(0, TransportationType.NONE), null).getTransportationType(new ArrayList<>(), null);
        assertEquals(TransportationType.CAR, transport.getType());
    }

    @Test
    public void queuedJobSurvivesSerialization() throws Exception {
        Trip trip = storedTrip(START, Trip.Status.PROCESSING.ordinal(), ROUTE);
        LoadDirectionsJobByGeoLibrary2 job = new LoadDirectionsJobByGeoLibrary2(trip.getId(),
                TripManager.get().getRoadEventPoints(trip), new TransportationParams(3, TransportationType.CAR));
        JobSerializer serializer = new JobSerializer();
        LoadDirectionsJobByGeoLibrary2 copy = serializer.deserialize(serializer.serialize(job));
        Gson gson = new Gson();
        // Every instance field must be non-null in the original, so an equal JSON comparison
        // cannot pass just because both sides are null. Comparing through Gson checks values by
        // content even for types without equals.
        for (Field field : LoadDirectionsJobByGeoLibrary2.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                assertNotNull(field.getName(), field.get(job));
                assertEquals(field.getName(), gson.toJson(field.get(job)), gson.toJson(field.get(copy)));
            }
        }
    }
}
