/*
 * Classifies how a trip was travelled and reports the result for that trip. onRun converts the
 * app's road event points into the post-processing RoadEventPoint type and hands them, with the
 * route, to Transportation. It then builds TripDetails from the detected type, its confidence and
 * the latest household car MAC address. The details are sent through UIlib, keyed by application
 * number and the start time of the stored trip. Jobs are persisted, need network and run one at a
 * time in their own "update_trip_info" group; any throwable except DailyRetryLaterException is
 * retried, up to five attempts.
 */
package com.elnonex.view.jobs;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.elnonex.commonlib.utils.L;
import com.elnonex.motionandroid.states.TripInfo;
import com.elnonex.postprocess.gen.PointType;
import com.elnonex.postprocess.gen.TransportationParams;
import com.elnonex.postprocess.gen.TransportationResult;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.events.TripDataUpdatedEvent;
import com.elnonex.view.exception.DailyRetryLaterException;
import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.geo.Transportation;
import com.elnonex.view.models.RoadEventPoint;
import com.elnonex.view.models.Trip;
import com.elnonex.view.models.TripDetails;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LoadUpdateTripInfoJob extends Job {

    private Long applicationNumber;
    private Long tripId;
    private GoogleMapServices.Direction direction;
    private List<RoadEventPoint> points;
    private TransportationParams transportationParams;

    private static final String TAG = L.getClassLogTag(LoadUpdateTripInfoJob.class);

    protected LoadUpdateTripInfoJob(Long applicationNumber, Long tripId,
                                    List<RoadEventPoint> points,
                                    GoogleMapServices.Direction direction,
                                    TransportationParams transportationParams) {
        super(new Params(Priority.HIGH).requireNetwork().groupBy("update_trip_info").persist());
        this.applicationNumber = applicationNumber;
        this.tripId = tripId;
        this.points = points;
        this.direction = direction;
        this.transportationParams = transportationParams;
    }

    @Override
    public void onAdded() {
        L.d(TAG, "Added task: " + toString());
    }

    @Override
    public void onRun() throws Throwable {

        final Trip trip = TripManager.get().read(tripId);

        // Sized to the input so the list does not need to grow, and it keeps the input order.
        ArrayList<com.elnonex.postprocess.gen.RoadEventPoint> ptList = new ArrayList<>(points.size());
        for (RoadEventPoint p : points) {
            PointType pointType;
            // A point flagged both as start/end and as corner is typed START_OR_END_POINT because
            // that check comes first; a point with neither flag becomes TRIP_POINT.
            if (p.isStartOrEndPoint()) {
                pointType = PointType.START_OR_END_POINT;
            } else if (p.isCornerPoint()) {
                pointType = PointType.CORNER_POINT;
            } else {
                pointType = PointType.TRIP_POINT;
            }

            ptList.add(new com.elnonex.postprocess.gen.RoadEventPoint(p.getLat(), p.getLng(),
                    p.getTimeInMilisec(),
                    p.getSpeedMetersPerSec(),
                    pointType));
        }

        Transportation transportation = new Transportation(GoogleMapServices.get(), transportationParams,
                TripInfo.getLatestHouseholdCarMacAddr());
        // Transportation receives the maps service, the parameters and the MAC address, and its
        // single result supplies both the type and the confidence used below.
        final TransportationResult transportationResult = transportation.getTransportationType(ptList, direction);

        TripDetails tripDetails = new TripDetails();
        tripDetails.setDetectedTripType(transportationResult.getType());
        tripDetails.setConfidence(transportationResult.getConfidence());
        tripDetails.setDetectedMacAddress(TripInfo.getLatestHouseholdCarMacAddr());

        L.d("TransportationType: %s, confidence: %.2f",
                transportationResult.getType().name(),
                transportationResult.getConfidence());

        // The report identifies the trip by its start time, not by tripId, so the trip read at the
        // start is needed for that value and for the debug write.
        UIlib.get().updateTripInfo(applicationNumber, trip.getStartTime(), tripDetails);

        if (TripManager.isDebug()) {
            // In debug mode the queued-time field is overwritten with the ordinal of the detected
            // type, then the trip is saved and a TripDataUpdatedEvent is posted.
            trip.setQueuedTime(transportationResult.getType().ordinal());
            TripManager.get().update(trip);
            EventBus.getDefault().post(new TripDataUpdatedEvent());
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // The quota exception ends the job at once, and any other throwable is logged and retried
        // until the limit of five.
        if (throwable instanceof DailyRetryLaterException) {
            return false;
        }
        L.e(throwable);
        return true;
    }

    @Override
    protected int getRetryLimit() {
        return 5;
    }
}
