/*
 * Fetches a route for a trip from a prepared directions URL and stores it as the trip's direction
 * if none is stored yet. The constructor builds the URL from the points and marks the trip as
 * queued, so both happen when the job is created, before it is added or run. The job runs at high
 * priority and is persisted. Because it is in the "maps" group, the queue runs it one at a time
 * with the other jobs in that group.
 */
package com.elnonex.view.jobs;

import com.google.android.gms.maps.model.LatLng;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.elnonex.commonlib.utils.L;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.events.TripDataUpdatedEvent;
import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.models.Trip;

import de.greenrobot.event.EventBus;

import java.util.List;

public class LoadDirectionsJob extends Job {

    private final long tripId;
    private final String url;

    public LoadDirectionsJob(long tripId, List<LatLng> points) {
        super(new Params(Priority.HIGH).requireNetwork().groupBy("maps").persist());
        this.tripId = tripId;
        url = GoogleMapServices.get().buildDirection(points);
        L.d("Geocoding URL - " + url);
        TripManager.get().markAsQueued(tripId);
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        GoogleMapServices.Direction dir = GoogleMapServices.get().getDirection(url);
        if (dir == null) {
            L.d("Empty direction for trip - " + tripId);
            // A null result is turned into an exception so that shouldReRunOnThrowable, which
            // always answers true, schedules another attempt.
            throw new NoDirectionException();
        }

        L.d("Direction - " + dir);

        Trip trip = TripManager.get().read(tripId);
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
        L.e(throwable);
        return true;
    }

    static class NoDirectionException extends Exception {
    }
}
