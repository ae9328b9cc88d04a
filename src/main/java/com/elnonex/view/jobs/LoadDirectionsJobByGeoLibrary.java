/*
 * Computes a trip's route from its recorded road event points via GoogleMapServices, stores it,
 * and queues a LoadUpdateTripParamsJob for a found route. A run first reads the trip and stops
 * unless it is still PROCESSING, so a trip whose status has moved on is left alone. Failures lead
 * to different outcomes: bad state or arguments mark the trip INVALID, an empty result is only
 * logged, and an expired daily quota posts DailyRequestQuotaExpired and ends the job with no
 * retry. In every case except the quota one, control then reaches the store step. Jobs in the
 * "maps" group run one at a time, are persisted and may run up to ten times.
 */
package com.elnonex.view.jobs;

import com.google.gson.Gson;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.elnonex.commonlib.utils.L;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.events.DailyRequestQuotaExpired;
import com.elnonex.view.events.TripDataUpdatedEvent;
import com.elnonex.view.exception.DailyRetryLaterException;
import com.elnonex.view.exception.NoResultException;
import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.models.RoadEventPoint;
import com.elnonex.view.models.Trip;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LoadDirectionsJobByGeoLibrary extends Job {

    private static final String TAG = L.getClassLogTag(LoadDirectionsJobByGeoLibrary.class);
    private static final boolean IS_FIX_ROUTE = false;
    private final long tripId;
    /**
     * Filled from the constructor argument, so later changes to the caller's list do not affect
     * this job; toString prints it.
     */
    private final List<RoadEventPoint> mPoints = new ArrayList<>();
    private boolean isRemoveClosePoints;
    private long prevCornerTime;
    private boolean isStartPointFound;

    public LoadDirectionsJobByGeoLibrary(final long tripId, final List<RoadEventPoint> points) {
        super(new Params(Priority.HIGH).requireNetwork().groupBy("maps").persist());
        this.tripId = tripId;
        this.mPoints.addAll(points);

        isRemoveClosePoints = true;
        isStartPointFound = false;
        prevCornerTime = -1;
    }

    @Override
    public void onAdded() {
        L.d(TAG, "Added task: " + toString());
    }

    @Override
    public void onRun() throws Throwable {

        Trip trip = TripManager.get().read(tripId);

        // Logged before the status check, so the points appear in the log even for runs that
        // abort.
        L.d(makeLogMessage(trip.getTripId(), mPoints));

        //abort if the status was changed
        if (trip.getStatus() != Trip.Status.PROCESSING.ordinal()) {
            return;
        }

        GoogleMapServices.Direction dir = null;
        try {

            dir = GoogleMapServices.get().getTripDirection(mPoints);
            if (dir == null) {
                L.d("Empty direction for trip: " + tripId);
                // Thrown only to reach the NoResultException handler below, which logs it; dir
                // stays null and the job completes rather than retrying.
                throw new NoResultException();
            }
            L.d(makeLogMessage(trip.getTripId(), dir));
        } catch (IllegalStateException e) {
            L.e(e);
            // The trip is saved as INVALID, but the method still goes on to the store step with
            // dir null.
            trip.setStatus(Trip.Status.INVALID.ordinal());
            TripManager.get().update(trip);
        } catch (IllegalArgumentException e) {
            L.e(e);
            trip.setStatus(Trip.Status.INVALID.ordinal());
            TripManager.get().update(trip);
        } catch (NoResultException e) {
            L.e(e);
        } catch (DailyRetryLaterException e) {
            EventBus.getDefault().post(new DailyRequestQuotaExpired());
            // Rethrown after the event is posted; shouldReRunOnThrowable returns false for this
            // type, so the queue drops the job instead of retrying.
            throw e;
        }


        // Only the first direction is stored. The trip-params job is queued only in that case and
        // only when a route was found, keyed by the trip's start time.
        if (TripManager.get().getDirection(trip) == null) {
            TripManager.get().setDirection(trip, dir);
            EventBus.getDefault().post(new TripDataUpdatedEvent());
            L.d("New direction set");
            if (dir != null) {
                UIlib.get().getJobManager().addJob(new LoadUpdateTripParamsJob(UIlib.get().getApplicationNumber(),
                        trip.getStartTime(),
                        dir, 0));
            }
        }
    }

    private final String makeLogMessage(String tripId, List<RoadEventPoint> points) {
        StringBuilder sb = new StringBuilder();
        sb.append("LoadDirectionsJobByGeoLibrary start tripId: ").append(tripId).append(" Points\n");
        for (RoadEventPoint point : points) {
            sb.append(point.toString()).append(", ");
        }
        return sb.toString();
    }

    private final String makeLogMessage(final String tripId, final GoogleMapServices.Direction direction) {
        StringBuilder sb = new StringBuilder();
        sb.append("LoadDirectionsJobByGeoLibrary end tripId: ").append(tripId).append(" Direction\n");

        // Serializes the whole Direction to JSON with Gson only for the debug log line; a null
        // direction never gets here because that case throws first.
        final Gson gson = new Gson();
        final String json = gson.toJson(direction);
        sb.append(json);
        return sb.toString();
    }


    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        if (throwable instanceof DailyRetryLaterException) {
            return false;
        }
        return true;
    }

    @Override
    protected int getRetryLimit() {
        return 10;
    }


    @Override
    public String toString() {
        return "LoadDirectionsJobByGeoLibrary{" +
                "tripId=" + tripId +
                ", mPoints=" + mPoints +
                '}';
    }
}
