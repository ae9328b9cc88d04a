/*
 * Queues a LoadDirectionsJobByGeoLibrary2 on the shared UIlib job manager, built from a trip's id,
 * its road event points and transportation parameters.
 */
package com.elnonex.view.jobs;

import com.elnonex.postprocess.gen.TransportationParams;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.models.RoadEventPoint;
import com.elnonex.view.models.Trip;

import java.util.List;

public class SelectJob {

    public static void startDirectionJob(Trip trip, List<RoadEventPoint> points, TransportationParams transportationParams) {
        UIlib.get().getJobManager().addJob(new LoadDirectionsJobByGeoLibrary2(trip.getId(), points, transportationParams));
    }
}
