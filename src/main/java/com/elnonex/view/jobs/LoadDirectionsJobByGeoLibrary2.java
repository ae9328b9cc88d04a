/*
 * Computes a trip's route from its road event points with getTripDirection2, stores it if the trip
 * has none, and starts follow-up work for a found route. Besides queueing a
 * LoadUpdateTripParamsJob, it queues a LoadUpdateTripInfoJob when transportation parameters were
 * supplied. It deletes the trip when TripStatus.isDeleteTrip returns -1 for the route's distance,
 * duration and calculated distance against the trip's travelled time. Bad state or arguments mark
 * the trip INVALID, an empty result is only logged, and an expired daily quota posts
 * DailyRequestQuotaExpired and stops the job without a retry. Runs are persisted, run one at a
 * time in the "maps" group and are limited to ten.
 */
package com.elnonex.view.jobs;

import com.google.gson.Gson;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.elnonex.commonlib.utils.L;
import com.elnonex.postprocess.gen.TransportationParams;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.events.DailyRequestQuotaExpired;
import com.elnonex.view.events.TripDataUpdatedEvent;
import com.elnonex.view.exception.DailyRetryLaterException;
import com.elnonex.view.exception.NoResultException;
import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.models.RoadEventPoint;
import com.elnonex.view.models.Trip;
import com.elnonex.view.utils.TripStatus;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LoadDirectionsJobByGeoLibrary2 extends Job {

    private static final String TAG = L.getClassLogTag(LoadDirectionsJobByGeoLibrary2.class);

    private final long tripId;
    private final List<RoadEventPoint> mPoints;
    /**
     * May be null; in that case no trip-info job is queued after the route is found.
     */
    private TransportationParams transportationParams;

    public LoadDirectionsJobByGeoLibrary2(final long tripId, final List<RoadEventPoint> points, TransportationParams tp) {
        super(new Params(Priority.HIGH).requireNetwork().groupBy("maps").persist());
        this.tripId = tripId;
        // Copied so the job keeps its own list, which is later passed on to LoadUpdateTripInfoJob.
        this.mPoints = new ArrayList<>(points);

        this.transportationParams = tp;
    }

    @Override
    public void onAdded() {
        L.d(TAG, "Added task: " + toString());
    }

    @Override
    public void onRun() throws Throwable {

        Trip trip = TripManager.get().read(tripId);

        L.d(makeLogMessage(trip.getTripId(), this.mPoints));

        //abort if the status was changed
        if (trip.getStatus() != Trip.Status.PROCESSING.ordinal()) {
            // Returns without touching the trip or posting any event when it is no longer
            // PROCESSING.
            return;
        }

        GoogleMapServices.Direction direction = null;
        try {
            direction = GoogleMapServices.get().getTripDirection2(mPoints);
            if (direction == null) {
                L.d("Empty direction for trip: " + tripId);
                // Caught by the NoResultException handler below, so direction stays null and the
                // job ends without a retry.
                throw new NoResultException();
            }
            L.d(makeLogMessage(trip.getTripId(), direction));
        } catch (IllegalStateException e) {
            L.e(e);
            // The trip is saved as INVALID, and the method then continues to the store step with a
            // null direction.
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
            throw e;
        }

        // Only the first direction is kept, and every follow-up step below runs only in that case.
        if (TripManager.get().getDirection(trip) == null) {
            TripManager.get().setDirection(trip, direction);
            L.d("New direction set");
            if (direction != null) {
                UIlib.get().getJobManager().addJob(new LoadUpdateTripParamsJob(UIlib.get().getApplicationNumber(),
                        trip.getStartTime(),
                        direction, 0));

                if (transportationParams != null) {
                    // The new job gets this job's copy of the points together with the found route
                    // and the transportation parameters.
                    UIlib.get().getJobManager().addJob(new LoadUpdateTripInfoJob(UIlib.get().getApplicationNumber(),
                            tripId, mPoints, direction, transportationParams));
                }

                // The follow-up jobs are queued before this check, so they are added even when the
                // trip is deleted right after.
                if (TripStatus.isDeleteTrip(direction.distance, direction.duration, direction.calculatedDistance, trip.getTimeTravelled()) == -1) {
                    L.d("Deleting trip: %s", trip);
                    TripManager.get().delete(trip);
                }

            }
            // Posted after the store step whether the direction was null or the trip was deleted,
            // so listeners see the final state.
            EventBus.getDefault().post(new TripDataUpdatedEvent());
        }
    }

    private String makeLogMessage(String tripId, List<RoadEventPoint> points) {
        StringBuilder sb = new StringBuilder();
        sb.append("LoadDirectionsJobByGeoLibrary start tripId: ").append(tripId).append(" Points\n");
        for (RoadEventPoint point : points) {
            sb.append(point.toString()).append(", ");
        }
        return sb.toString();
    }

    private String makeLogMessage(final String tripId, final GoogleMapServices.Direction direction) {
        StringBuilder sb = new StringBuilder();
        sb.append("LoadDirectionsJobByGeoLibrary end tripId: ").append(tripId).append(" Direction\n");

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
        L.e(throwable);
        return true;
    }

    @Override
    protected int getRetryLimit() {
        return 10;
    }


    @Override
    public String toString() {
        return "LoadDirectionsJobByGeoLibrary2{" +
                "tripId=" + tripId +
                ", mPoints=" + mPoints +
                '}';
    }
}
