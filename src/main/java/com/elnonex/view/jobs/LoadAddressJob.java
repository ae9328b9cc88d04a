/*
 * Fills in a trip's start address by reverse-geocoding one coordinate pair through
 * GoogleMapServices and saving the text on the stored Trip. The job runs at low priority, needs
 * network and is persisted by the job queue. A result is written only when the trip has no start
 * address yet, and each write is followed by a TripDataUpdatedEvent. A NoResultException ends the
 * job quietly, while any other throwable is logged and the job is rerun up to the queue's retry
 * limit.
 */
package com.elnonex.view.jobs;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.elnonex.commonlib.utils.L;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.events.TripDataUpdatedEvent;
import com.elnonex.view.exception.NoResultException;
import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.models.Trip;

import de.greenrobot.event.EventBus;

public class LoadAddressJob extends Job {
    private final long tripId;
    private final double lat;
    private final double lng;

    private static final String TAG = L.getClassLogTag(LoadAddressJob.class);

    public LoadAddressJob(long tripId, double lat, double lng) {
        super(new Params(Priority.LOW).requireNetwork().persist());
        this.tripId = tripId;
        this.lat = lat;
        this.lng = lng;
        L.d("Load address %d (%.6f, %.6f)", tripId, lat, lng);
    }

    @Override
    public void onAdded() {
        L.d(TAG, "Added task: " + toString());
    }

    @Override
    public void onRun() throws Throwable {
        L.d(TAG, "Run task: " + toString());
        try {
            String adress;
            if ( (adress = GoogleMapServices.get().getAddressByGeoLibrary(lat, lng)) != null) {
                L.d(TAG, "Result adress: " + adress);

                Trip trip = TripManager.get().read(tripId);
                // Null and empty both count as missing, so an existing address is never
                // overwritten and a rerun for the same trip changes nothing.
                if (trip.getStrtAddr() == null || trip.getStrtAddr().isEmpty()) {
                    trip.setStrtAddr(adress);

                    TripManager.get().update(trip);
                    EventBus.getDefault().post(new TripDataUpdatedEvent());
                }
            }
        } catch (NoResultException e) {
            // Handled here, so it never reaches shouldReRunOnThrowable and the job finishes
            // without a retry.
            L.e(e);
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

    @Override
    public String toString() {
        return "LoadAddressJob{" +
                "tripId=" + tripId +
                ", lat=" + lat +
                ", lng=" + lng +
                '}';
    }
}
