/*
 * Fetches and stores the route for a trip that is still being processed, using a directions URL
 * built from the trip's points. The point list is copied in the constructor. The URL is built on
 * the first run rather than at construction. Only the direction half of the returned pair is used,
 * and it is stored only when the trip has none yet, followed by a TripDataUpdatedEvent. Any
 * throwable that escapes onRun triggers a rerun, up to ten attempts.
 */
package com.elnonex.view.jobs;

import android.util.Pair;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.elnonex.commonlib.utils.Acra;
import com.elnonex.commonlib.utils.L;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.events.TripDataUpdatedEvent;
import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.models.Point;
import com.elnonex.view.models.Trip;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LoadDirectionsJob2 extends Job {

    private static final boolean IS_USELEGACY_ROUTING_ALGO = false;
    private final long tripId;
    private String url;
    private List<Point> points = new ArrayList<>();
    private boolean isBuildDirection;

    public LoadDirectionsJob2(long tripId, List<Point> points) {
        super(new Params(Priority.HIGH).requireNetwork().groupBy("maps").persist());
        this.tripId = tripId;
        this.points.addAll(points);
        isBuildDirection = true;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        Trip trip = TripManager.get().read(tripId);
        //abort if the status was changed
        if (trip.getStatus() != Trip.Status.PROCESSING.ordinal()) {
            return;
        }

        // The flag limits URL building to once per instance, so a rerun of the same object reuses
        // url.
        if (isBuildDirection) {
            url = GoogleMapServices.get().buildDirectionWithPoints(points);
            isBuildDirection = false;
        }


        GoogleMapServices.Direction dir = null;
        try {

            Pair<GoogleMapServices.Direction, List<GoogleMapServices.Leg>> directionAndLegs = GoogleMapServices.get().getTripDirection(url, trip);
            if (directionAndLegs == null) {
                L.d("Empty direction for trip - " + tripId);

                // This exception is not caught by the handler below, so it reaches
                // shouldReRunOnThrowable and the job is retried.
                throw new NoDirectionException();
            }
            dir = directionAndLegs.first;
        } catch (IllegalStateException e) {
            // An IllegalStateException is logged and reported rather than rethrown, so execution
            // continues to the store step with dir still null.
            L.e(e);
            Acra.reportError(e);
        }

        if (TripManager.get().getDirection(trip) == null) {
            TripManager.get().setDirection(trip, dir);
            EventBus.getDefault().post(new TripDataUpdatedEvent());
            L.d("New direction set");
        }
    }


    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return true;
    }

    @Override
    protected int getRetryLimit() {
        return 10;
    }


    public static final double MAX_SPEED_DIFF = 1.5;
    public static final double MAX_DURATION_DIFF = 1.5;
    public static final double MAX_DISTANCE_DIFF = 10;

    static class NoDirectionException extends Exception {
    }

    static class RetryException extends Exception {
    }


}
